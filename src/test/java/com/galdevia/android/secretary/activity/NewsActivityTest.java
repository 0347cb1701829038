/*
 * Covers the news screens against the stub news server. In list mode one list steps from site to
 * category to headlines, with a pager. Normal mode uses web and category buttons instead, and
 * search goes through SearchActivity and its result intent. The article screen is checked for
 * moving between items, copying, opening the link, sharing, reading aloud and paged comments. Rows
 * are read as the adapter items' string form and polled with waitUntil, because every list is
 * filled from a reply. lastRequest finds the newest recorded news request for a method, so a test
 * can check which page it asked for.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.NewsHandler;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsActivityTest extends AppTest
{
    /** 第 i 行的文字，没有时为 "" */
    private static String row(Activity a, int listId, int i)
    {
        // Returns "" when the list is not there, has no adapter yet, or has no row i, so waitRow
        // can poll before data arrives without throwing.
        ListView list = a.findViewById(listId);
        if (list == null || list.getAdapter() == null || list.getAdapter().getCount() <= i) return "";
        return String.valueOf(list.getAdapter().getItem(i));
    }

    /**
     * Waits until row i starts with prefix; "" matches no non-empty prefix, so an empty or short
     * list just keeps the wait going.
     */
    private static void waitRow(Activity a, int listId, int i, String prefix)
    {
        waitUntil(() -> row(a, listId, i).startsWith(prefix));
    }

    private static void clickRow(Activity a, int listId, int i)
    {
        ((ListView) a.findViewById(listId)).performItemClick(null, i, i);
        // Idling runs what the click posts, such as the next level's request, before the caller
        // waits on the result.
        ShadowLooper.idleMainLooper();
    }

    private static void chooseInDialog(int i)
    {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads an entry through the dialog's own list adapter, so items can be checked before one is
     * clicked.
     */
    private static String dialogItem(int i)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(dialog.getListView().getAdapter().getItem(i));
    }

    /** 列表模式：站点、分类，打开一个分类的新闻列表 */
    private static NewsActivity openCategory(int site, int category, String firstNews)
    {
        // Setting news_list to true selects list mode. commit() writes at once, so the activity
        // built on the next line already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("news_list", true).commit();
        NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // Waiting for row 1 to show a site name means the site list has loaded with at least two
        // entries before a site is clicked.
        waitRow(a, R.id.news_listview_list, 1, "简报网");
        clickRow(a, R.id.news_listview_list, site);
        // Site 0's first category is "国内" and site 1's is "要闻"; this tells which site's category
        // list has arrived.
        waitRow(a, R.id.news_listview_list, 0, site == 0 ? "国内" : "要闻");
        clickRow(a, R.id.news_listview_list, category);
        waitRow(a, R.id.news_listview_list, 0, firstNews);
        return a;
    }

    /** 在当前页面点搜索，输入关键词，把结果交回 */
    private static void search(NewsActivity a, String keyword)
    {
        a.findViewById(R.id.search).performClick();
        // Search starts for a result. Robolectric does not pass results between activities, so the
        // search screen's result intent is handed back by hand with receiveResult.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) s.findViewById(R.id.search_edittext_search)).setText(keyword);
        s.findViewById(R.id.search_button_search).performClick();
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static Request lastRequest(String method)
    {
        List<Request> all = StubServer.requests();
        // Scans from the end, so the newest request with c=news and the given method wins. It
        // returns null when there is none.
        for (int i = all.size() - 1; i >= 0; i--)
        {
            if ("news".equals(all.get(i).param("c")) && method.equals(all.get(i).param("method"))) return all.get(i);
        }
        return null;
    }

    @Test
    public void listModeChoosesSiteAndCategoryAndTurnsPages()
    {
        // A headline row is the title, a newline, then the time.
        NewsActivity a = openCategory(0, 0, "城市公园新增夜间照明\n2026-03-01 08:00");
        assertEquals("国内", a.getTitle().toString());
        assertEquals(3, ((ListView) a.findViewById(R.id.news_listview_list)).getAdapter().getCount());
        assertTrue(a.findViewById(R.id.pager).isShown());

        a.findViewById(R.id.pager_button_page).performClick();
        // Item 1 of the page dialog is the second page, and choosing it makes the list request
        // carry pageid "2".
        assertEquals("第2页", dialogItem(1));
        chooseInDialog(1);
        waitRow(a, R.id.news_listview_list, 0, "图书馆延长开放时间");
        assertEquals("2", lastRequest("list").param("pageid"));
    }

    @Test
    public void newsButtonOpensNormalModeThatPicksSiteAndCategory()
    {
        // Normal mode is reached the way a user reaches it, through the news button on the
        // amusement tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_amusement)).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.amusement_button_news).performClick();
        chooseInDialog(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());

        NewsActivity a = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        waitRow(a, R.id.news_listview_news, 0, "城市公园新增夜间照明");
        // The web and category buttons are labelled with the site and category the screen opened
        // on.
        assertEquals("示例新闻网", ((Button) a.findViewById(R.id.news_button_web)).getText().toString());
        assertEquals("国内", ((Button) a.findViewById(R.id.news_button_category)).getText().toString());

        a.findViewById(R.id.news_button_category).performClick();
        chooseInDialog(1);
        waitRow(a, R.id.news_listview_news, 0, "新型电池充电只需十分钟");
        // Normal mode has no pager.
        assertFalse(a.findViewById(R.id.pager).isShown());

        a.findViewById(R.id.news_button_web).performClick();
        chooseInDialog(1);
        // Picking another site resets the category button to its placeholder until a category is
        // chosen.
        assertEquals("分类", ((Button) a.findViewById(R.id.news_button_category)).getText().toString());
        a.findViewById(R.id.news_button_category).performClick();
        // The new site's categories come from the server, so the check waits until the dialog
        // lists "要闻" first.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).equals("要闻"));
        chooseInDialog(0);
        waitRow(a, R.id.news_listview_news, 0, "今日天气晴好");
    }

    @Test
    public void searchListsMatchesAndANewKeywordStartsOnTheFirstPage()
    {
        NewsActivity a = openCategory(0, 0, "城市公园新增夜间照明");
        search(a, "今日");
        // The first results page for "今日" starts with the same headline as the category page.
        waitRow(a, R.id.news_listview_list, 0, "城市公园新增夜间照明");
        assertEquals("'今日'的搜索结果", a.getTitle().toString());
        a.findViewById(R.id.pager_button_page).performClick();
        chooseInDialog(1);
        waitRow(a, R.id.news_listview_list, 0, "图书馆延长开放时间");

        search(a, "地铁");
        waitRow(a, R.id.news_listview_list, 0, "地铁三号线开通试运营");
        // A new keyword starts again on the first page, so the search request goes out with an
        // empty pageid rather than page 2.
        assertEquals("", lastRequest("search").param("pageid"));

        search(a, "火星");
        // A search with no matches shows the empty-category text as its only row.
        waitRow(a, R.id.news_listview_list, 0, a.getString(R.string.category_empty));

        // 结果到来前返回上一页：回复不再落到已离开的页面上
        withRepliesHeld(NewsHandler.HOST, NewsHandler.C, () -> {
            search(a, "地铁");
            a.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1)); // 页面退出的动画结束
        });
        // With the back press handled before the held reply arrived, the title is still the
        // category's, so the reply did not change it.
        assertEquals("国内", a.getTitle().toString());
    }

    @Test
    public void siteWithoutSearchOrCommentsOffersNeither()
    {
        NewsActivity a = openCategory(1, 0, "今日天气晴好");
        a.findViewById(R.id.search).performClick();
        // Site 1 does not support search, so the search button only shows a toast.
        assertEquals(a.getString(R.string.news_not_support_search), ShadowToast.getTextOfLatestToast());

        clickRow(a, R.id.news_listview_list, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        NewsContentActivity c = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        waitUntil(() -> ((TextView) c.findViewById(R.id.newsContent_edittext_content)).getText().toString()
                .startsWith("今日全市天气晴好"));
        // The same site has no comments, so the comment button is disabled on its articles.
        assertFalse(c.findViewById(R.id.newsContent_button_comment).isEnabled());
    }

    @Test
    public void articleShowsTextMovesCopiesOpensReadsAndComments()
    {
        NewsActivity a = openCategory(0, 0, "城市公园新增夜间照明");
        clickRow(a, R.id.news_listview_list, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        NewsContentActivity c = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        TextView content = c.findViewById(R.id.newsContent_edittext_content);
        waitUntil(() -> content.getText().toString().startsWith("本市多个公园"));
        assertEquals("城市公园新增夜间照明", c.getTitle().toString());

        // 下一条、上一条
        content.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        // Scrolling back moves to the next item in the list, and scrolling forward returns to the
        // earlier one.
        waitUntil(() -> content.getText().toString().startsWith("地铁三号线"));
        content.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        waitUntil(() -> content.getText().toString().startsWith("本市多个公园"));
        content.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        // Scrolling forward from the first item stays put and shows the "first item" toast.
        assertEquals(c.getString(R.string.news_content_first), ShadowToast.getTextOfLatestToast());

        // 复制正文，用浏览器打开链接，分享
        content.performClick();
        // Clicking the article text copies the whole body to the clipboard.
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("本市多个公园今日起新增夜间照明设施。市民晚间散步更加方便。",
                cm.getPrimaryClip().getItemAt(0).getText().toString());
        c.findViewById(R.id.newsContent_button_link).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.newscontent_link_menu_browser));
        Intent chooser = shadowOf(c).getNextStartedActivity();
        // The browser choice starts a chooser that wraps the VIEW intent in EXTRA_INTENT, so the
        // link is read from inside it.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://news.example/demo/1.html", view.getDataString());
        // clickMenuItem returns true when the share item was found and handled.
        assertTrue(shadowOf(c).clickMenuItem(R.id.action_share));

        // 朗读
        Button read = c.findViewById(R.id.newsContent_button_read);
        read.performClick();
        // While reading aloud, the button offers stop. It returns to read once playback ends,
        // about a second later, since the base class makes every media file one second long.
        assertEquals(c.getString(R.string.button_stop), read.getText().toString());
        waitUntil(() -> read.getText().toString().equals(c.getString(R.string.button_read)));

        // 评论：两条评论后是页码，点第2页看到第三条
        c.findViewById(R.id.newsContent_button_comment).performClick();
        // The comments dialog shows up only once its list has loaded from the server.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals("照明很亮，点赞。", dialogItem(0));
        assertEquals("第2页", dialogItem(3));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        chooseInDialog(3);
        // Choosing a page replaces the dialog, so the wait is for a dialog other than the first
        // before its items are read.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals("晚上带孩子去看看。", dialogItem(0));
    }
}
