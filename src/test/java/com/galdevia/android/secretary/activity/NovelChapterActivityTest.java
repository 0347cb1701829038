/*
 * Checks a book's chapter screen: loading and paging its chapter list, opening a chapter, moving
 * to the next and previous chapters, and copying the text. It also checks that automatic
 * read-aloud runs on to the last chapter of the page. It reuses row and pick from
 * NovelActivityTest and polls with waitUntil, because chapter lists and text load asynchronously.
 * CHAPTER_2 and CHAPTER_3 are the expected bodies from the test data.
 */
package com.galdevia.android.secretary.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.galdevia.android.secretary.activity.NovelActivityTest.pick;
import static com.galdevia.android.secretary.activity.NovelActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NovelChapterActivityTest extends AppTest
{
    static final String CHAPTER_2 = "他用草药换了一袋米，又在茶棚里听人说起远方的剑门。";
    static final String CHAPTER_3 = "剑门在三百里外的云海之上，每十年才收一次弟子。";

    /**
     * Returns an empty string while the content view is not yet in the layout, so a wait keeps
     * polling instead of failing with a NullPointerException.
     */
    static String content(NovelChapterActivity activity)
    {
        TextView view = activity.findViewById(R.id.novelContent_textview_content);
        return view == null ? "" : view.getText().toString();
    }

    @Test
    public void chapterListPagesAndReadsChaptersAloudOnToTheEnd()
    {
        Context context = RuntimeEnvironment.getApplication();
        // newIntent with site "1", book "1001" and download false opens the list in reading mode.
        NovelChapterActivity activity = Robolectric.buildActivity(NovelChapterActivity.class,
                NovelChapterActivity.newIntent(context, "1", "1001", "青山记", false)).setup().get();
        ListView chapters = activity.findViewById(R.id.novelChapter_listview_list);
        // Page one holds three chapters; its first row is the first chapter.
        waitUntil(() -> chapters.getAdapter().getCount() == 3 && row(chapters, 0).equals("第一章 下山"));
        assertEquals("青山记", activity.getTitle().toString());

        activity.findViewById(R.id.novelChapter_button_page).performClick();
        pick(1); // 第2页
        waitUntil(() -> chapters.getAdapter().getCount() == 1 && row(chapters, 0).equals("第四章 启程"));
        activity.findViewById(R.id.novelChapter_button_page).performClick();
        // Item 0 returns to page one; the count of 3 confirms the reload.
        pick(0);
        waitUntil(() -> chapters.getAdapter().getCount() == 3);

        // Index 1 is the second chapter. Idling lets the display-mode dialog appear before pick
        // answers it.
        shadowOf(chapters).performItemClick(1);
        ShadowLooper.idleMainLooper();
        pick(0); // 第一次阅读时选择单页显示
        waitUntil(() -> content(activity).equals(CHAPTER_2));
        assertEquals("第二章 集市", activity.getTitle().toString());

        activity.findViewById(R.id.novelContent_button_next).performClick();
        waitUntil(() -> content(activity).equals(CHAPTER_3));
        activity.findViewById(R.id.novelContent_button_previous).performClick();
        waitUntil(() -> content(activity).equals(CHAPTER_2));

        activity.findViewById(R.id.novelContent_button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CHAPTER_2, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // 自动朗读：读完本章后自动打开并朗读下一章，直到本页最后一章
        CheckBox auto = activity.findViewById(R.id.novelContent_checkbox_auto);
        // With auto checked, reading chapter two goes on to chapter three, the last on page one.
        // It then stops with a no-next-chapter toast, and the button returns to its idle label.
        auto.performClick();
        assertTrue(auto.isChecked());
        activity.findViewById(R.id.novelContent_button_read).performClick();
        waitUntil(() -> "没有下一章了。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(CHAPTER_3, content(activity));
        assertEquals("第三章 剑门", activity.getTitle().toString());
        assertEquals("朗读", ((Button) activity.findViewById(R.id.novelContent_button_read)).getText().toString());
    }
}
