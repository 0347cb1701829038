/*
 * Runs the bookshelf end to end against the stub server. A logged-in reader adds a novel to the
 * shelf from one of its chapters, opens the shelf from the Mine tab and resumes at the saved
 * chapter. Reading on moves the shelf's bookmark, which then shows after a refresh, and the book
 * is finally removed. Without login, both the shelf and the add-to-shelf action lead to
 * LoginActivity. Each screen is built from the intent the previous one started, so the steps only
 * work in this order. waitUntil guards every check that depends on a server reply.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.galdevia.android.secretary.activity.NovelActivityTest.pick;
import static com.galdevia.android.secretary.activity.NovelActivityTest.row;
import static com.galdevia.android.secretary.activity.NovelChapterActivityTest.CHAPTER_2;
import static com.galdevia.android.secretary.activity.NovelChapterActivityTest.CHAPTER_3;
import static com.galdevia.android.secretary.activity.NovelChapterActivityTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookShelfActivityTest extends AppTest
{
    /**
     * Long-presses a row and picks one entry from the dialog that opens. position is a child index
     * of the ListView, so it counts from the first visible row, not from the adapter. Idling after
     * each click lets the dialog appear and the chosen action's posted work run.
     */
    static void longPressAndChoose(ListView list, int position, int item)
    {
        list.getChildAt(position).performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bookAddedAtAChapterOpensThereContinuesAndIsRemoved()
    {
        login("novel_reader1");
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<NovelChapterActivity> controller = Robolectric.buildActivity(NovelChapterActivity.class,
                NovelChapterActivity.newIntent(context, "1", "1001", "青山记", false)).setup();
        ListView chapters = controller.get().findViewById(R.id.novelChapter_listview_list);
        // Book 1001 comes back with three chapters; child 1 is the second chapter, the one added
        // to the shelf.
        waitUntil(() -> chapters.getAdapter().getCount() == 3);
        longPressAndChoose(chapters, 1, 0); // 第二章：加入书架
        waitUntil(() -> "加入书架成功！".equals(ShadowToast.getTextOfLatestToast()));
        // 旋转屏幕后仍记得这本书已在书架上
        assertTrue(controller.recreate().get().isShelf);

        // 从“我的”打开书架
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_mine)).performClick();
        // Idling lets the tab switch finish, so the Mine page is showing before its shelf button
        // is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.mine_button_shelf).performClick();
        // The shelf is built from the exact intent Mine started, so it gets whatever extras Mine
        // put on it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class, intent).setup().get();
        ListView books = shelf.findViewById(R.id.bookshelf_listview_bookshelf);
        // A shelf row holds the title, the chapter the bookmark is on, and (checked next) its
        // source. Polling on the text waits until the shelf's reply has arrived and filled the
        // list.
        waitUntil(() -> books.getAdapter().getCount() == 1 && row(books, 0).startsWith("青山记，读到：第二章 集市，"));
        assertTrue(row(books, 0).endsWith("来源：书库网"));

        // 打开书架上的书，直接到书签所在章节，再读下一章
        shadowOf(books).performItemClick(0);
        NovelChapterActivity reading = Robolectric.buildActivity(NovelChapterActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        // Opening a shelf book shows a dialog and pushes one fragment; both must be there before
        // pick(0) is called, or it would act on an earlier dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && reading.getSupportFragmentManager().getBackStackEntryCount() == 1);
        pick(0);
        waitUntil(() -> content(reading).equals(CHAPTER_2));
        // Moving on to chapter three is what lets the refresh below show the row at chapter three,
        // so reading on updates the shelf's bookmark.
        reading.findViewById(R.id.novelContent_button_next).performClick();
        waitUntil(() -> content(reading).equals(CHAPTER_3));

        shadowOf(shelf).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> row(books, 0).startsWith("青山记，读到：第三章 剑门，"));

        longPressAndChoose(books, 0, 0); // 移除
        waitUntil(() -> "已从书架移除。".equals(ShadowToast.getTextOfLatestToast()));
        // The row count is checked as soon as the removal toast shows; the list is already empty
        // at that point.
        assertEquals(0, books.getAdapter().getCount());
    }

    @Test
    public void withoutLoginTheShelfAsksToLogInAndClosesWhenNot()
    {
        // setup() alone is enough to trigger the login request, because without a logged-in user
        // the shelf starts LoginActivity for a result as it comes up.
        ActivityController<BookShelfActivity> controller = Robolectric.buildActivity(BookShelfActivity.class).setup();
        BookShelfActivity shelf = controller.get();
        Intent login = shadowOf(shelf).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // 从登录页返回时书架先重新开始，不再打开第二个登录页
        controller.pause().stop().restart();
        assertNull(shadowOf(shelf).getNextStartedActivityForResult());
        // Declining the login (RESULT_CANCELED) finishes the shelf rather than leaving an empty
        // one open.
        shadowOf(shelf).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(shelf.isFinishing());

        // 目录里“加入书架”也先要求登录
        NovelChapterActivity book = Robolectric.buildActivity(NovelChapterActivity.class,
                NovelChapterActivity.newIntent(RuntimeEnvironment.getApplication(), "2", "1002", "长河落日", false))
                .setup().get();
        ListView chapters = book.findViewById(R.id.novelChapter_listview_list);
        // Book 1002 has two chapters; waiting for both means the long-press hits a loaded row.
        waitUntil(() -> chapters.getAdapter().getCount() == 2);
        longPressAndChoose(chapters, 0, 0);
        // Here login is started with a plain startActivity, so it is read with
        // getNextStartedActivity and not the for-result variant.
        assertEquals(LoginActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
    }
}
