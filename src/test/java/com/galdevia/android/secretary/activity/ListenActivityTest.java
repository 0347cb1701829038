/*
 * Drives ListenActivity1 under Robolectric through its listening flows: picking a category and a
 * chapter, paging a chapter list, list mode with notices, searching, a host's albums, and resuming
 * a chapter. Each test builds the activity and waits for rows loaded from the stub server. It then
 * clicks or picks dialog entries and checks the title, the rows, the player and the parameters of
 * the last request sent for a given controller and method. Dialog, row and search helpers are
 * imported statically from MusicActivityTest; waitUntil, row and player are inherited from
 * MediaAppTest.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.galdevia.android.secretary.activity.MusicActivityTest.chooseInDialog;
import static com.galdevia.android.secretary.activity.MusicActivityTest.clickRow;
import static com.galdevia.android.secretary.activity.MusicActivityTest.lastRequest;
import static com.galdevia.android.secretary.activity.MusicActivityTest.playing;
import static com.galdevia.android.secretary.activity.MusicActivityTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListenActivityTest extends MediaAppTest
{
    @Test
    public void playsAChapterOfAnAudioBook()
    {
        // setup() takes the activity through create, start and resume before the test touches any
        // view.
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class).setup().get();
        Button web = a.findViewById(R.id.listen_button_web);
        // 通知不算站点
        waitUntil(() -> "书苑听书".equals(web.getText().toString()));
        a.findViewById(R.id.listen_button_category).performClick();
        // Picks the first category; row 0 of the loaded album list is then clicked, and its title
        // is checked below.
        chooseInDialog("选择分类", 0);
        waitUntil(() -> row(a, R.id.listen_listview_listen, 1).equals("红楼梦"));
        clickRow(a, R.id.listen_listview_listen, 0);

        // 第 0 行是正序、倒序的按钮
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("第一回"));
        // The activity title switches to the album name once its chapter list has loaded.
        assertEquals("西游记", a.getTitle().toString());
        assertEquals("第一回 灵根育孕源流出，主播：张三，专辑：西游记", row(a, R.id.list_view, 1));
        // Row 2 holds the second chapter because row 0 is the order button, so this click must
        // start file id 102.
        clickRow(a, R.id.list_view, 2);
        // Requires the now-playing label and a player reporting isPlaying together, so the test
        // cannot pass on the label alone.
        waitUntil(() -> "第二回 悟彻菩提真妙理 - 张三".equals(playing(a)) && player() != null && player().isPlaying());
        // The media URI in the session metadata carries the same fileid that was sent in the play
        // request.
        assertEquals("102", lastRequest("Audio", "play").param("fileid"));
        assertEquals("http://audio.example/?c=Audio&method=audio&fileid=102",
                a.getMediaController().getMetadata().getString("android.media.metadata.MEDIA_URI"));
    }

    @Test
    public void jumpsAndTurnsPagesOfChapters()
    {
        // Opening with an id through newIntent goes straight to the chapter list, skipping the
        // station and category steps.
        Intent intent = ListenActivity1.newIntent(RuntimeEnvironment.getApplication(), "西游记", "~~listen~~__chapter__xiyou__shuyuan");
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class, intent).setup().get();
        // The third chapter is at row 3 because row 0 holds the order button.
        waitUntil(() -> row(a, R.id.list_view, 3).startsWith("第三回"));
        // The pager bar is visible because this chapter list spans more than one page.
        assertTrue(a.findViewById(R.id.pager).isShown());

        a.findViewById(R.id.pager_button_jump).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Before any paging, the jump prompt reports page 1 of 2.
        assertEquals("当前：1，共2页。请输入要跳转的页码", shadowOf(dialog).getMessage().toString());
        ((EditText) dialog.findViewById(R.id.pager_edittext_jump)).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("第四回"));
        // A typed jump sends the page parameter, while a pick from the turn dialog below sends
        // pageid; the two paths use different parameter names.
        assertEquals("2", lastRequest("Audio", "album").param("page"));

        a.findViewById(R.id.pager_button_turn).performClick();
        // Entry 0 of the page dialog goes back to page 1.
        chooseInDialog("选择页码", 0);
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("第一回"));
        assertEquals("1", lastRequest("Audio", "album").param("pageid"));

        // 选过页后再输入页码跳转，用的是输入的页码
        a.findViewById(R.id.pager_button_jump).performClick();
        // Takes the newest dialog, which is the second jump prompt and not the first.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) again.findViewById(R.id.pager_edittext_jump)).setText("2");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fourth chapter shows again, so the typed page 2 wins over the earlier pick of page
        // 1.
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("第四回"));
    }

    @Test
    public void listModeShowsStationsAndNotices()
    {
        // The listen_list preference puts stations into rows of list_view instead of onto the web
        // button; commit() writes it before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("listen_list", true).commit();
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class).setup().get();
        waitUntil(() -> row(a, R.id.list_view, 1).equals("书苑听书"));
        clickRow(a, R.id.list_view, 0);
        // After entry 1 of the 通知 dialog is chosen, the newest dialog lists the notice text, and
        // the cate request was sent with web=notify.
        chooseInDialog("通知", 1);
        assertEquals("每周五更新有声小说。", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
        assertEquals("notify", lastRequest("Audio", "cate").param("web"));
    }

    @Test
    public void searchesAlbums()
    {
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class).setup().get();
        waitUntil(() -> "书苑听书".equals(((Button) a.findViewById(R.id.listen_button_web)).getText().toString()));
        // Results replace list_view, and the title becomes 搜索： followed by the query.
        search(a, R.id.listen_button_search, "张三");
        waitUntil(() -> row(a, R.id.list_view, 1).equals("童话故事"));
        assertEquals("搜索：张三", a.getTitle().toString());
        // Two rows in all, with the matched album at row 1.
        assertEquals(2, ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void showsAHostsAlbums()
    {
        Intent intent = ListenActivity1.newIntent(RuntimeEnvironment.getApplication(), "童话故事", "~~listen~~__chapter__tonghua__shuyuan");
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class, intent).setup().get();
        waitUntil(() -> row(a, R.id.list_view, 1).startsWith("小红帽"));
        // Picks the author entry from the context menu of row 1, which loads that host's albums
        // through an author request.
        MusicActivityTest.contextItem(a, R.id.listenListView_menu_author, 1);
        waitUntil(() -> row(a, R.id.list_view, 2).equals("童话故事"));
        assertEquals("张三", a.getTitle().toString());
        // The host's albums list 西游记 at row 1 and 童话故事 at row 2.
        assertEquals("西游记", row(a, R.id.list_view, 1));
        assertEquals("zhangsan", lastRequest("Audio", "author").param("authorid"));
    }

    @Test
    public void continuesAChapterWhereItStopped()
    {
        // The extras use the same songId and progress keys that ListenFavoriteActivityTest reads
        // from a history intent, plus the page.
        Bundle extras = new Bundle();
        extras.putString("songId", "102");
        extras.putString("page", "1");
        extras.putString("progress", "50");
        Intent intent = ListenActivity1.newIntent(RuntimeEnvironment.getApplication(), "西游记", "~~listen~~__chapter__xiyou__shuyuan", extras);
        ListenActivity1 a = Robolectric.buildActivity(ListenActivity1.class, intent).setup().get();
        // The resumed position is checked only against a lower bound of 30000 ms, not an exact
        // value.
        waitUntil(() -> "第二回 悟彻菩提真妙理 - 张三".equals(playing(a)) && player() != null && player().getCurrentPosition() >= 30000);
        // Resuming sends the saved page as pageid in the album request.
        assertEquals("1", lastRequest("Audio", "album").param("pageid"));
    }
}
