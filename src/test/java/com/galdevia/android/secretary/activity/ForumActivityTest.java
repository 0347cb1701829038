/*
 * Tests ForumActivity browsing, paging, reading, author views, search, login and audio playback
 * against a stub forum. Its static helpers are reused by ForumEditActivityTest. They find list
 * rows by matching text inside String.valueOf of adapter items, click them through the ListView,
 * and then run the main looper so the handlers complete. Waits poll until the asynchronous loads
 * fill the lists. requests filters the server's recorded calls by host and method, so a test can
 * check the parameters the app really sent. openSite stores forum_list=true before building the
 * activity. The tab test, which leaves it unset, must answer a display-mode dialog instead.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Forum;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumActivityTest extends AppTest
{
    /**
     * Address of the first stub site; tests compare it with the w parameter of login requests and
     * prefix its audio paths with it.
     */
    static final String ONE = "http://www.bbs-one.example/";
    static final String TWO = "http://www.bbs-two.example/";

    /*********************** 帮助方法 ***********************/

    /** 在论坛上注册帐号（密码为 "pw" + 用户名），并存为该论坛保存的登录，打开论坛时自动登录 */
    static void savedForumLogin(String web, String forumUser)
    {
        // The forum account must exist on the server and be saved in preferences before openSite
        // builds the activity, so callers run this first.
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda record the callback code; -1 means the register
        // callback has not run yet.
        int[] code = {-1};
        // The Forum is built from MineApp.user, so the app login must already have happened.
        Forum forum = new Forum(context, 0, MineApp.user.getUserId(), MineApp.user.getUsername(), MineApp.user.getPassword());
        forum.setForumAddress(web);
        forum.register(context, forumUser, "pw" + forumUser, "pw" + forumUser, forumUser + "@example.org", (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        // 0 is the only code accepted as a successful registration here.
        assertEquals(0, code[0]);
        // Credentials are keyed by site address plus "_user"/"_password", so each site keeps its
        // own login. commit writes synchronously, so the values exist before the activity reads
        // them.
        context.getSharedPreferences("activity.ForumActivity", Context.MODE_PRIVATE).edit()
                .putString(web + "_user", forumUser).putString(web + "_password", "pw" + forumUser).commit();
    }

    /** 打开论坛，选择站点，以列表显示版块 */
    static ForumActivity openSite(String site)
    {
        // With forum_list true the boards show in forum_listview_list, which this helper and its
        // callers wait on. With it false, as in the tab test, they appear in the separate tab
        // lists.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("forum_list", true).commit();
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class).setup().get();
        clickRow(activity, R.id.forum_listview_web, site);
        // The latest-threads entry is used as the sign that the site's board list has loaded.
        waitUntil(() -> row(activity, R.id.forum_listview_list, "最新主题") >= 0);
        return activity;
    }

    /** 等列表出现含 text 的行，再点击它 */
    static void clickRow(Activity activity, int listId, String text)
    {
        // Waits for the row first and then recomputes its position, because the adapter may still
        // have been empty or changing when the wait began.
        waitUntil(() -> row(activity, listId, text) >= 0);
        ListView list = activity.findViewById(listId);
        int position = row(activity, listId, text);
        // A fresh row view comes from getView because the row may not be laid out yet. The
        // position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling runs whatever the click posted, such as fragment changes or dialogs, before the
        // caller inspects the screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the index of the first item whose text contains text, or -1 when the list is absent
     * from the current screen, has no adapter, or has no match. Substring matching lets callers
     * pass a prefix such as a floor and author instead of the whole row.
     */
    static int row(Activity activity, int listId, String text)
    {
        ListView list = activity.findViewById(listId);
        if (list == null || list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) return i;
        }
        return -1;
    }

    /**
     * Unlike row, this assumes the list and its adapter exist and throws if they do not.
     */
    static List<String> rows(Activity activity, int listId)
    {
        ListView list = activity.findViewById(listId);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) result.add(String.valueOf(list.getAdapter().getItem(i)));
        return result;
    }

    /** 论坛收到的某方法的请求 */
    static List<Request> requests(String method)
    {
        List<Request> result = new ArrayList<>();
        for (Request r : StubServer.requests())
        {
            // Only calls to the forum API host count, so requests from other parts of the app with
            // the same method name are excluded.
            if (r.host.equals("forum-api.example") && r.param("method").equals(method)) result.add(r);
        }
        return result;
    }

    static void clickDialogItem(String item)
    {
        // Acts on the most recent AlertDialog and clicks the first item containing the text. It
        // throws AssertionError when none matches, so a missing option fails loudly.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].toString().contains(item))
            {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("对话框中没有 " + item);
    }

    /** 在帖子列表的某行上选择长按菜单项 */
    static void contextItem(ForumActivity activity, String text, int itemId)
    {
        ListView list = activity.findViewById(R.id.forum_listview_poet);
        int position = row(activity, R.id.forum_listview_poet, text);
        // Builds the context-menu info for the matching row and hands a RoboMenuItem that returns
        // it straight to the current fragment. This skips a real long-press. If the text is not
        // found, the position is -1.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        Fragment fragment = activity.currentFragment();
        fragment.onContextItemSelected(new RoboMenuItem(itemId)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return info;
            }
        });
        ShadowLooper.idleMainLooper();
    }

    /*********************** 测试 ***********************/

    @Test
    public void choosesASiteAndSeesItsBoardsAsTabs()
    {
        // Enters through the main screen's find tab rather than openSite, so forum_list is unset
        // and the display-mode dialog appears.
        login("forum_tabs");
        // 从“发现”页的论坛按钮进入
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_find)).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.find_button_forum).performClick();
        ForumActivity activity = Robolectric.buildActivity(ForumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits for another site's row to confirm the site list is loaded before clicking.
        waitUntil(() -> row(activity, R.id.forum_listview_web, "读书论坛") >= 0);
        clickRow(activity, R.id.forum_listview_web, "示例论坛");
        // 第一次选择时询问显示方式
        clickDialogItem("普通模式");
        assertEquals("示例论坛", activity.getTitle().toString());
        waitUntil(() -> row(activity, R.id.forum_listview_new, "最新主题") >= 0);

        ((RadioButton) activity.findViewById(R.id.forum_tab_plate)).performClick();
        ShadowLooper.idleMainLooper();
        // The board tab switches the ViewPager to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.forum_container)).getCurrentItem());
        assertEquals(List.of("读屏交流", "生活天地", "语音广场"), rows(activity, R.id.forum_listview_plate));
        // The default passed is true, so reading false proves choosing normal mode stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("forum_list", true));
    }

    @Test
    public void listsBoardsSubBoardsAndPagesThreads()
    {
        login("forum_boards");
        ForumActivity activity = openSite("示例论坛");
        // The list order is latest threads, the three boards, then my threads.
        assertEquals(List.of("最新主题", "读屏交流", "生活天地", "语音广场", "我的主题"), rows(activity, R.id.forum_listview_list));

        clickRow(activity, R.id.forum_listview_list, "生活天地");
        assertEquals("生活天地", activity.getTitle().toString());
        clickRow(activity, R.id.forum_listview_subforum, "美食");
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "家常红烧肉") >= 0);
        // Two back presses pop the sub-board thread list and then the board, returning to the
        // board list that the next click needs.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // 读屏交流有四个主题，每页三个
        clickRow(activity, R.id.forum_listview_list, "读屏交流");
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "手势操作汇总") >= 0);
        assertEquals(3, rows(activity, R.id.forum_listview_thread).size());
        activity.findViewById(R.id.pager_button_page).performClick();
        clickDialogItem("第2页");
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "耳机推荐") >= 0);
        assertEquals(1, rows(activity, R.id.forum_listview_thread).size());
        // The last forumdisplay request must carry pageid 2, proving the page choice reached the
        // server.
        assertEquals("2", requests("forumdisplay").get(requests("forumdisplay").size() - 1).param("pageid"));
    }

    @Test
    public void readsAThreadAndOnePost()
    {
        login("forum_read");
        ForumActivity activity = openSite("示例论坛");
        clickRow(activity, R.id.forum_listview_list, "读屏交流");
        clickRow(activity, R.id.forum_listview_thread, "朗读速度在哪里调");
        // Post rows read as floor, author, a colon, then the message.
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "1楼 小明：请问朗读速度在哪里调整？") >= 0);
        assertEquals(3, rows(activity, R.id.forum_listview_poet).size());

        activity.findViewById(R.id.pager_button_page).performClick();
        clickDialogItem("第2页");
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "4楼 阿红：不客气。") >= 0);
        // Returns to page 1 so that the second-floor row exists for the next click.
        activity.findViewById(R.id.pager_button_page).performClick();
        clickDialogItem("第1页");

        clickRow(activity, R.id.forum_listview_poet, "2楼 阿红");
        assertEquals("阿红", ((TextView) activity.findViewById(R.id.forum_textview_author)).getText().toString());
        assertEquals("2楼", ((TextView) activity.findViewById(R.id.forum_textview_floor)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.forum_textview_message)).getText().toString().startsWith("在设置的朗读页里"));
        assertEquals(List.of("http://www.bbs-one.example/help.html"), rows(activity, R.id.forum_listview_link));
        // 别人的帖子不能编辑
        assertFalse(activity.findViewById(R.id.forum_button_edit).isEnabled());
        // Opening the post still records an editthread_value request, and the test waits for it.
        waitUntil(() -> !requests("editthread_value").isEmpty());
    }

    @Test
    public void showsAnAuthorsThreadsAndReplies()
    {
        login("forum_author");
        ForumActivity activity = openSite("示例论坛");
        clickRow(activity, R.id.forum_listview_list, "读屏交流");
        clickRow(activity, R.id.forum_listview_thread, "朗读速度在哪里调");
        clickRow(activity, R.id.forum_listview_poet, "2楼 阿红");
        // Clicking the author name switches to that author's threads. Only threads they started
        // are listed, so one they merely replied to is absent.
        activity.findViewById(R.id.forum_textview_author).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("阿红的帖子", activity.getTitle().toString());
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "手势操作汇总") >= 0);
        assertEquals(-1, row(activity, R.id.forum_listview_thread, "朗读速度在哪里调"));

        ((RadioButton) activity.findViewById(R.id.forum_author_reply)).performClick();
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "朗读速度在哪里调") >= 0);
        assertEquals(-1, row(activity, R.id.forum_listview_thread, "手势操作汇总"));
        // The replies view is fetched with type=reply.
        assertEquals("reply", requests("authordisplay").get(requests("authordisplay").size() - 1).param("type"));
    }

    @Test
    public void searchesThreadsByKeyword()
    {
        login("forum_search");
        ForumActivity activity = openSite("示例论坛");
        activity.findViewById(R.id.button_search).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search_edittext_search)).setText("手势");
        search.findViewById(R.id.search_button_search).performClick();
        // The built activities are not linked, so the search's result intent is handed back
        // manually with receiveResult.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals("搜索结果", activity.getTitle().toString());
        assertEquals("手势", ((TextView) activity.findViewById(R.id.forum_textview_keyword)).getText().toString());
        clickRow(activity, R.id.forum_listview_search, "手势操作汇总");
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "2楼 小明：很实用。") >= 0);
    }

    @Test
    public void registersLogsInAndOutAndKeepsEachSitesLogin()
    {
        login("forum_login");
        ForumActivity activity = openSite("示例论坛");
        activity.findViewById(R.id.forum_button_register).performClick();
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) register.findViewById(R.id.username)).setText("论坛新人");
        ((EditText) register.findViewById(R.id.password)).setText("newpass");
        ((EditText) register.findViewById(R.id.confirm)).setText("newpass");
        ((EditText) register.findViewById(R.id.email)).setText("newcomer@example.org");
        register.findViewById(R.id.ok).performClick();
        waitUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.forum_button_login).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username)).setText("论坛新人");
        ((EditText) login.findViewById(R.id.password)).setText("newpass");
        login.findViewById(R.id.ok).performClick();
        // isLogin is polled because login completes asynchronously.
        waitUntil(() -> activity.isLogin);
        Button loginButton = activity.findViewById(R.id.forum_button_login);
        assertEquals("论坛新人", loginButton.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.forum_button_register).getVisibility());

        loginButton.performClick();
        // The positive button confirms the logout that the login button offers once logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !activity.isLogin);
        assertEquals("登录", loginButton.getText().toString());

        // 另一个论坛不会收到这个论坛保存的登录
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        clickRow(activity, R.id.forum_listview_web, "读书论坛");
        waitUntil(() -> row(activity, R.id.forum_listview_list, "好书推荐") >= 0);
        assertFalse(activity.isLogin);

        // 回到原来的论坛时用保存的登录自动登录
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        clickRow(activity, R.id.forum_listview_web, "示例论坛");
        waitUntil(() -> activity.isLogin);
        // The automatic login on return must target this site's address with the forum username
        // saved during the manual login.
        Request last = requests("login").get(requests("login").size() - 1);
        assertEquals(ONE, last.param("w"));
        assertEquals("论坛新人", last.param("un"));
        // Every login request sent for this app user carried this site's address, so the other
        // site never received one.
        for (Request r : requests("login"))
        {
            if (r.param("username").equals("forum_login")) assertEquals(ONE, r.param("w"));
        }
    }

    @Test
    public void playsOnePostsAudioOrAllAudioPostsInTurn()
    {
        String first = ONE + "audio/s1.aac";
        String second = ONE + "audio/s2.aac";
        // Registering a 1000 ms duration lets ShadowMediaPlayer prepare and complete these
        // sources. The create listener collects each new player's shadow in creation order.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        login("forum_audio");
        ForumActivity activity = openSite("示例论坛");
        clickRow(activity, R.id.forum_listview_list, "语音广场");
        clickRow(activity, R.id.forum_listview_thread, "语音报到");
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "3楼 阿红：欢迎！") >= 0);
        View playerArea = activity.findViewById(R.id.forum_player);

        // 一个帖子的语音
        contextItem(activity, "2楼 小明", R.id.forum_popupmenu_music);
        // The last player created must hold the second post's clip.
        assertEquals(DataSource.toDataSource(second), players.get(players.size() - 1).getDataSource());
        assertEquals(View.VISIBLE, playerArea.getVisibility());
        activity.findViewById(R.id.forum_player_stop).performClick();
        assertEquals(View.GONE, playerArea.getVisibility());

        // 从第一楼起依次播放所有语音帖
        players.clear();
        // Clicking the first audio post starts playback of every audio post in turn.
        clickRow(activity, R.id.forum_listview_poet, "1楼 阿红：大家好。[语音]");
        assertEquals(View.VISIBLE, playerArea.getVisibility());
        // 1500 ms covers the first 1000 ms clip and the switch to the second, so two players exist
        // by then.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(first), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(second), players.get(1).getDataSource());
        // A further 1500 ms outlasts the second clip, after which the player area hides.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, playerArea.getVisibility());
    }
}
