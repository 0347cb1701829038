/*
 * Drives the music screens under Robolectric and checks what they show and what they send. The
 * static helpers open MusicActivity1 on one album, click list rows, pick items in dialogs, hand
 * search results back and fire context-menu items. Each helper idles the main looper afterwards so
 * that work the UI has queued runs before the next step. The tests chain these helpers and poll
 * with waitUntil until rows, titles or player state appear, since content loads asynchronously.
 * They then check request parameters found through lastRequest. The helpers are public static so
 * other tests can reuse them, and they assume the activity is already set up.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicActivityTest extends MediaAppTest
{
    /**
     * Album key that openAlbum passes to MusicActivity1.newIntent, used exactly as given.
     */
    static final String ALBUM = "~~music~~__chapter__yueguang__qingfeng";

    /**
     * Clicks row i of the ListView with id listId, using i as both position and id and passing a
     * null view. The cast fails if listId is not a ListView in a.
     */
    public static void clickRow(Activity a, int listId, int i)
    {
        ((ListView) a.findViewById(listId)).performItemClick(null, i, i);
        // Idling runs the work the click handler posted, such as starting a load, so a following
        // waitUntil observes its effect.
        ShadowLooper.idleMainLooper();
    }

    /** 等最近的对话框出现（标题为 title），点它的第 i 项 */
    public static void chooseInDialog(String title, int i)
    {
        // Polls until a dialog exists and the newest one has the expected title. This keeps the
        // click from landing on an older dialog with another title, or from failing before an
        // asynchronously opened dialog appears.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans StubServer.requests() from the end, so when the same call was made twice (page 1, then
     * page 2) the latest one is returned. Returns null if nothing matched, and callers that chain
     * .param() then throw NullPointerException.
     */
    public static Request lastRequest(String c, String method)
    {
        List<Request> all = StubServer.requests();
        for (int i = all.size() - 1; i >= 0; i--)
        {
            // The known argument is the receiver of equals, so a request lacking the c or method
            // parameter simply fails to match instead of throwing.
            if (c.equals(all.get(i).param("c")) && method.equals(all.get(i).param("method"))) return all.get(i);
        }
        return null;
    }

    /** 播放控制条上的曲名 */
    public static String playing(Activity a)
    {
        TextView name = a.findViewById(R.id.player_name);
        // Returns the player bar's title only while the view exists and isShown (it and all its
        // ancestors are visible). Otherwise it returns "", so the waits that compare against it
        // never see null.
        return name != null && name.isShown() ? name.getText().toString() : "";
    }

    /** 打开专辑“月光”的歌曲列表（列表模式） */
    static MusicActivity1 openAlbum()
    {
        // openAlbum waits for the first row starting with 月光下, so callers receive a populated
        // list; play depends on this before clicking row i.
        Intent intent = MusicActivity1.newIntent(RuntimeEnvironment.getApplication(), "月光", ALBUM);
        // setup() takes the activity through create, start, resume and visible, so loading has
        // begun before the wait.
        MusicActivity1 a = Robolectric.buildActivity(MusicActivity1.class, intent).setup().get();
        waitUntil(() -> row(a, R.id.list_view, 0).startsWith("月光下"));
        return a;
    }

    /** 在专辑“月光”里点第 i 首歌，等它播放 */
    public static MusicActivity1 play(int i, String shown)
    {
        MusicActivity1 a = openAlbum();
        clickRow(a, R.id.list_view, i);
        // Three conditions must hold together: the bar shows the expected text, player() exists
        // and player() is playing. player() is read again on every poll because it can be null
        // until playback starts.
        waitUntil(() -> shown.equals(playing(a)) && player() != null && player().isPlaying());
        return a;
    }

    /** 在当前页面点搜索，输入关键词，把结果交回 */
    public static void search(Activity a, int buttonId, String keyword)
    {
        a.findViewById(buttonId).performClick();
        // The search button is expected to start an activity for a result. That intent is taken
        // from the shadow and used to build a real SearchActivity.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) s.findViewById(R.id.search_edittext_search)).setText(keyword);
        s.findViewById(R.id.search_button_search).performClick();
        // Returns SearchActivity's result intent through onActivityResult with RESULT_OK, reusing
        // the started intent so the request code matches.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** 长按菜单的一项，作用于列表第 i 行 */
    public static void contextItem(Activity a, int itemId, int i)
    {
        // Calls onMenuItemSelected with the context-menu feature and a RoboMenuItem whose menu
        // info names row i, which is what a long press on that row would deliver.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return new AdapterView.AdapterContextMenuInfo(null, i, i);
            }
        });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensFromAmusementInTheChosenMode()
    {
        // Switches to the amusement tab, taps the music button and picks item 1 in the display
        // dialog, which must store music_list=true. The intent that was started then shows sites
        // as a list. Clicking the first site lists its categories and uses the site name as the
        // title.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_amusement)).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.amusement_button_music).performClick();
        chooseInDialog(main.getString(R.string.dialog_title_display), 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The choice is persisted before the activity starts, so it does not depend on the intent
        // alone.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("music_list", false));

        MusicActivity1 a = Robolectric.buildActivity(MusicActivity1.class, intent).setup().get();
        waitUntil(() -> row(a, R.id.list_view, 1).equals("远方音乐"));
        assertEquals("清风音乐", row(a, R.id.list_view, 0));
        clickRow(a, R.id.list_view, 0);
        waitUntil(() -> row(a, R.id.list_view, 1).equals("民谣"));
        assertEquals("清风音乐", a.getTitle().toString());
    }

    @Test
    public void browsesToASongAndPlaysIt()
    {
        MusicActivity1 a = Robolectric.buildActivity(MusicActivity1.class).setup().get();
        Button web = a.findViewById(R.id.music_button_web);
        // The web button takes the first site's name once the site list has loaded. Until then no
        // site is selected.
        waitUntil(() -> "清风音乐".equals(web.getText().toString()));
        a.findViewById(R.id.music_button_category).performClick();
        chooseInDialog("选择分类", 0);
        waitUntil(() -> row(a, R.id.music_listview_music, 1).equals("春天"));
        assertEquals("月光", row(a, R.id.music_listview_music, 0));

        clickRow(a, R.id.music_listview_music, 0);
        waitUntil(() -> row(a, R.id.list_view, 0).startsWith("月光下"));
        assertEquals("月光", a.getTitle().toString());
        // Song rows read "name，歌手：singer，专辑：album，大小：size".
        assertEquals("夜色，歌手：林雨，专辑：月光，大小：2.8M", row(a, R.id.list_view, 1));

        // 歌曲“112”排在“12”之前，点的是“12”
        clickRow(a, R.id.list_view, 1);
        waitUntil(() -> "夜色 - 林雨".equals(playing(a)) && player() != null && player().isPlaying());
        // Both the play request and the player's data source must carry songid 12; the audio
        // address uses c=Music2&method=audio.
        assertEquals("12", lastRequest("Music2", "play").param("songid"));
        assertEquals(DataSource.toDataSource("http://api.service.example/?c=Music2&method=audio&songid=12"),
                shadowOf(player()).getDataSource());
        // While a song plays, the play button reads 暂停.
        assertEquals("暂停", ((Button) a.findViewById(R.id.player_play)).getText().toString());
    }

    @Test
    public void asksForAStationFirstThenChoosesCategoryAndSubcategory()
    {
        MusicActivity1 a = Robolectric.buildActivity(MusicActivity1.class).setup().get();
        // 站点列表还没到，没有选中的站点
        a.findViewById(R.id.music_button_search).performClick();
        // With no site chosen yet, search and category each produce only a toast and open nothing.
        assertEquals("请先选择网站再搜索", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.music_button_category).performClick();
        assertEquals("请先选择网站", ShadowToast.getTextOfLatestToast());

        // The site dialog opens by itself once the list arrives, so it is answered without tapping
        // the web button. Choosing index 1 sets the button to 远方音乐.
        chooseInDialog("选择网站", 1);
        assertEquals("远方音乐", ((Button) a.findViewById(R.id.music_button_web)).getText().toString());
        a.findViewById(R.id.music_button_web).performClick();
        chooseInDialog("选择网站", 0);
        a.findViewById(R.id.music_button_category).performClick();
        // Category 1 has subcategories, so a second dialog follows. The subcategory button then
        // shows the choice, and the list request sends cateid=campus.
        chooseInDialog("选择分类", 1);
        chooseInDialog("选择子分类", 0);
        waitUntil(() -> row(a, R.id.music_listview_music, 0).equals("校园"));
        assertEquals("校园民谣", ((Button) a.findViewById(R.id.music_button_subcategory)).getText().toString());
        assertEquals("campus", lastRequest("Music2", "list").param("cateid"));
    }

    @Test
    public void loadsTheNextPageOfSongsAtTheEndOfTheList()
    {
        MusicActivity1 a = openAlbum();
        ListView list = a.findViewById(R.id.list_view);
        // The first page holds 3 songs.
        assertEquals(3, list.getAdapter().getCount());
        // Gives the list a size so that its rows are laid out. With the last row visible, an idle
        // scroll-state event is expected to request page 2.
        list.layout(0, 0, 480, 2000);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> row(a, R.id.list_view, 3).startsWith("晚风"));
        // Page 2 is appended rather than replacing the list: row 0 still starts with 月光下, and the
        // new rows start at index 3.
        assertEquals("月光下", row(a, R.id.list_view, 0).substring(0, 3));
        assertEquals("2", lastRequest("Music2", "chapter").param("page"));
    }

    @Test
    public void searchesSongs()
    {
        MusicActivity1 a = openAlbum();
        search(a, R.id.button_search, "陈风");
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("晚风"));
        // Search results replace the list, and the title becomes 搜索：keyword.
        assertEquals("搜索：陈风", a.getTitle().toString());
        assertEquals("星河，歌手：陈风，专辑：月光，大小：4.0M", row(a, R.id.list_view, 0));

        // Back leaves the search results and restores the album list instead of closing the
        // activity.
        a.onBackPressed();
        waitUntil(() -> row(a, R.id.list_view, 0).startsWith("月光下"));
        search(a, R.id.button_search, "没有这首歌");
        // A search with no results shows a single placeholder row that offers a refresh, and kw
        // carries the raw keyword.
        waitUntil(() -> row(a, R.id.list_view, 0).equals("歌曲列表为空，点击刷新"));
        assertEquals("没有这首歌", lastRequest("Music2", "search").param("kw"));
    }

    @Test
    public void showsASingersAndAnAlbumsSongs()
    {
        MusicActivity1 a = openAlbum();
        // The author item on row 2 lists that singer's songs and uses the singer as the title.
        contextItem(a, R.id.musicListView_menu_author, 2);
        waitUntil(() -> row(a, R.id.list_view, 2).startsWith("同桌"));
        assertEquals("陈风", a.getTitle().toString());
        assertEquals("星河，歌手：陈风，专辑：月光，大小：4.0M", row(a, R.id.list_view, 0));

        // The album item on row 2 of the singer's list opens album xiaoyuan, titled 校园.
        contextItem(a, R.id.musicListView_menu_album, 2);
        waitUntil(() -> row(a, R.id.list_view, 0).startsWith("同桌"));
        assertEquals("校园", a.getTitle().toString());
        assertEquals("xiaoyuan", lastRequest("Music2", "album").param("albumid"));
    }
}
