/*
 * Checks the favourites and history screen, ListenFavoriteActivity1, for a logged-in user. Each
 * test logs in a fresh account, seeds audio records with addAudio, opens the screen and inspects
 * the list that is showing. A history row opens ListenActivity1 with the saved chapter and
 * progress. History rows can be removed one at a time or all at once through the context menu and
 * a confirm dialog.
 */
package com.galdevia.android.secretary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.galdevia.android.secretary.activity.AccountTestBase.clickAndOpen;
import static com.galdevia.android.secretary.activity.AccountTestBase.open;
import static com.galdevia.android.secretary.activity.AccountTestBase.openMine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListenFavoriteActivityTest extends MediaAppTest
{
    @Test
    public void mineListenButtonShowsTheFavouritesAndTheHistoryContinuesWhereItLeftOff()
    {
        login("lfplay");
        // As the assertions show, records added with false land in history and records added with
        // true land in favourites.
        addAudio(false, "xiyou", "西游记", "102", "第二回 悟彻菩提真妙理", "35");
        addAudio(true, "honglou", "红楼梦", "201", "第一回 甄士隐梦幻识通灵", "0");

        ListenFavoriteActivity1 activity = clickAndOpen(openMine(), R.id.mine_button_listen, ListenFavoriteActivity1.class);
        ListView favourites = listShowing(activity, "红楼梦");
        assertEquals(1, favourites.getCount());

        activity.findViewById(R.id.favourite_label_history).performClick();
        ListView history = listShowing(activity, "西游记", favourites);
        // A history row reads album->chapter, then the progress with a percent sign, so 35 shows
        // as 35%.
        assertTrue(row(history, 0).startsWith("西游记->第二回 悟彻菩提真妙理 35%, "));

        shadowOf(history).performItemClick(0);
        Intent listen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListenActivity1.class.getName(), listen.getComponent().getClassName());
        // The id extra names the chapter list, and the info bundle carries songId and progress for
        // resuming where playback stopped.
        assertEquals("~~listen~~__chapter__xiyou__shuyuan", listen.getStringExtra("com.galdevia.android.secretary.listenactivity.id"));
        Bundle where = listen.getBundleExtra("com.galdevia.android.secretary.listenactivity.info");
        assertEquals("102", where.getString("songId"));
        assertEquals("35", where.getString("progress"));
    }

    @Test
    public void historyRowsAreRemovedOneByOneOrAllAtOnce()
    {
        login("lfdel");
        addAudio(false, "xiyou", "西游记", "101", "第一回 灵根育孕源流出", "10");
        addAudio(false, "honglou", "红楼梦", "201", "第一回 甄士隐梦幻识通灵", "20");
        addAudio(false, "tonghua", "童话故事", "301", "小红帽", "30");
        ListenFavoriteActivity1 activity = open(ListenFavoriteActivity1.class,
                ListenFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), false));
        ListView history = listShowing(activity, "童话故事");

        // Removing row 1 leaves the first-added record at row 1, so rows run newest first: the
        // third, second and first records added, with the second removed.
        chooseFromContextMenu(history, 1, "移除");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功。");
        assertEquals(2, history.getCount());
        assertTrue(row(history, 1).startsWith("西游记"));

        chooseFromContextMenu(history, 0, "全部移除");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已清空收听历史。");
        // The clear is checked only after a refresh reloads history and shows the empty message.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Runs the main-thread work posted by the refresh so the reloaded list is in place.
        ShadowLooper.idleMainLooper();
        listShowing(activity, "听吧播放历史为空。");
    }
}
