/*
 * Drives the novel browsing screen against the test data. It covers reaching the screen from the
 * main screen's amusement tab, loading sites, categories and paged book lists, opening a book's
 * chapters in reading or download mode, and searching through SearchActivity. Loads finish in the
 * background, so each test builds activities with Robolectric and then polls with waitUntil from
 * AppTest until the expected rows appear. The static helpers row and pick are shared with
 * NovelChapterActivityTest.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NovelActivityTest extends AppTest
{
    /**
     * Reads the adapter item rather than a row view, so it works before the ListView has laid out
     * any children. String.valueOf turns a null item into "null" instead of throwing.
     */
    static String row(ListView list, int i)
    {
        return String.valueOf(list.getAdapter().getItem(i));
    }

    /**
     * Always acts on the newest alert dialog. A caller that might still see an older dialog must
     * first wait for a new one, as the category step does.
     */
    static void pick(int item)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Drains the main looper so the work the click posted has run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void novelButtonOpensSitesCategoriesAndPagesOfBooks()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_amusement)).performClick();
        // The tab switch posts fragment work; idling first makes sure the novel button exists when
        // it is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.amusement_button_novel).performClick();
        pick(0); // 普通模式：先显示 NovelFragment
        // The main activity only records the intent it would start. That intent is then used to
        // build NovelActivity by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NovelActivity.class.getName(), intent.getComponent().getClassName());

        NovelActivity activity = Robolectric.buildActivity(NovelActivity.class, intent).setup().get();
        Button web = activity.findViewById(R.id.novel_button_web);
        // The site button gets its text only after the site list has loaded, so this text marks
        // the screen as ready.
        waitUntil(() -> web.getText().toString().equals("书库网"));

        // Keeps the dialog shown so far so the wait below can tell when the category dialog is
        // new. Without this, pick could tap the earlier mode dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.novel_button_category).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        pick(0); // 仙侠
        ListView list = activity.findViewById(R.id.novel_listview_list);
        // Checking both the count and the first row keeps the test from passing on a stale
        // adapter. The first category's first page holds two books.
        waitUntil(() -> list.getAdapter().getCount() == 2 && row(list, 0).startsWith("青山记"));
        assertEquals("青山记，作者：林木，来源：书库网，状态：连载，最新章节：第四章 启程，更新时间：2024-03-01", row(list, 0));
        assertEquals("仙侠", ((Button) activity.findViewById(R.id.novel_button_category)).getText().toString());
        // The pager is shown only once a paged book list is on screen.
        assertTrue(activity.findViewById(R.id.pager).isShown());

        activity.findViewById(R.id.pager_button_page).performClick();
        // Item index 1 is page two, which holds a single book.
        pick(1); // 第2页
        waitUntil(() -> list.getAdapter().getCount() == 1 && row(list, 0).startsWith("城南旧事录"));

        shadowOf(list).performItemClick(0);
        Intent chapter = shadowOf(activity).getNextStartedActivity();
        assertEquals(NovelChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals("1", chapter.getStringExtra(NovelChapterActivity.KEY_WEB));
        assertEquals("1003", chapter.getStringExtra(NovelChapterActivity.KEY_BOOK_ID));
        // A default of true makes this fail when the extra is missing, so a plain tap must pass
        // download=false explicitly.
        assertFalse(chapter.getBooleanExtra("download", true));

        // 长按“下载”以下载模式打开目录
        list.getChildAt(0).performLongClick();
        // Lets the long-press menu dialog appear before its first item is tapped.
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("1003", download.getStringExtra(NovelChapterActivity.KEY_BOOK_ID));
        // Here the default is false for the opposite reason: the extra must be present and true.
        assertTrue(download.getBooleanExtra("download", false));
    }

    @Test
    public void siteListLeadsToBooksAndSearchesAllSites()
    {
        // With novel_list set, the screen opens on a list of sites. commit writes synchronously,
        // so the setting is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("novel_list", true).commit();
        NovelActivity activity = Robolectric.buildActivity(NovelActivity.class).setup().get();
        ListView sites = activity.findViewById(R.id.novel_listview_list);
        // Three rows: two sites, then the all-sites entry at index 2.
        waitUntil(() -> sites.getAdapter().getCount() == 3 && row(sites, 2).equals("全部网站"));

        shadowOf(sites).performItemClick(0); // 书库网 → 分类
        // The list is looked up again on every poll, since each new level may put a different view
        // under that id.
        waitUntil(() -> row((ListView) activity.findViewById(R.id.novel_listview_list), 1).equals("都市"));
        assertEquals("书库网", activity.getTitle().toString());
        ListView cates = activity.findViewById(R.id.novel_listview_list);
        shadowOf(cates).performItemClick(1); // 都市 → 书籍
        waitUntil(() -> row((ListView) activity.findViewById(R.id.novel_listview_list), 0).startsWith("城南旧事录"));

        // 回到网站列表，在全部网站中搜索
        activity.onBackPressed();
        // Two back presses step from books back to categories, then to the site list.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView again = activity.findViewById(R.id.novel_listview_list);
        shadowOf(again).performItemClick(2);
        // The all-sites entry starts SearchActivity for a result. Its intent is reused both to
        // build the search screen and to deliver the result back.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchActivity searchActivity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ((EditText) searchActivity.findViewById(R.id.search_edittext_search)).setText("长河");
        searchActivity.findViewById(R.id.search_button_search).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(searchActivity).getResultCode());
        // Robolectric does not route results between activities, so the intent SearchActivity set
        // is handed to the novel screen explicitly.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());

        waitUntil(() -> {
            ListView found = activity.findViewById(R.id.novel_listview_list);
            return found.getAdapter().getCount() == 2 && row(found, 1).startsWith("长河落日");
        });
        ListView found = activity.findViewById(R.id.novel_listview_list);
        // Results from every site are merged, with one book from each site here.
        assertTrue(row(found, 0).contains("来源：书库网"));
        assertTrue(row(found, 1).contains("来源：文海阁"));
        assertEquals("长河", ((android.widget.TextView) activity.findViewById(R.id.novel_textview_keyword)).getText().toString());
    }

    @Test
    public void searchAsksForASiteUntilOneIsChosenThenSearchesThatSite()
    {
        // 网站列表还没有回来（主线程未处理应答）时就点搜索和分类
        ActivityController<NovelActivity> controller = Robolectric.buildActivity(NovelActivity.class).create().start();
        // The activity is only created and started, not resumed, so the site list reply has not
        // been handled yet.
        NovelActivity activity = controller.get();
        activity.findViewById(R.id.novel_button_search).performClick();
        assertEquals("请先选择网站再搜索", ShadowToast.getTextOfLatestToast());
        // No search screen is started while no site is chosen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.novel_button_category).performClick();
        assertEquals("请先选择网站", ShadowToast.getTextOfLatestToast());

        // 点分类时没有网站：先选网站
        controller.resume().visible();
        // Resuming lets the pending site load finish. The earlier category click then leads to a
        // site-choosing dialog, which is recognised by its title.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "选择网站".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        pick(0);
        assertEquals("书库网", ((Button) activity.findViewById(R.id.novel_button_web)).getText().toString());
        activity.findViewById(R.id.novel_button_search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result intent is built directly with the keyword key, so the search screen itself is
        // skipped.
        Intent keyword = new Intent().putExtra("com.galdevia.android.secretary.searchactivity.keyword", "林木");
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, keyword);
        waitUntil(() -> {
            ListView found = activity.findViewById(R.id.novel_listview_list);
            // Searching the one chosen site by author name returns that author's two books.
            return found.getAdapter().getCount() == 2 && row(found, 1).startsWith("城南旧事录");
        });
        assertTrue(row((ListView) activity.findViewById(R.id.novel_listview_list), 0).startsWith("青山记，作者：林木，来源：书库网"));
    }
}
