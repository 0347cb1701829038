package com.galdevia.android.secretary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListenFavoriteActivityTest extends MediaTestBase
{
    @Test
    public void mineListenButtonShowsTheFavouritesAndTheHistoryContinuesWhereItLeftOff()
    {
        logIn("lfplay");
        addAudio(false, "b1", "三国演义", "c2", "第二回", "35");
        addAudio(true, "b2", "水浒传", "d1", "第一回", "0");

        ListenFavoriteActivity1 activity = clickAndOpen(openMine(), R.id.mine_button_listen, ListenFavoriteActivity1.class);
        ListView favourites = listShowing(activity, "水浒传");
        assertEquals(1, favourites.getCount());

        activity.findViewById(R.id.favourite_label_history).performClick();
        ListView history = listShowing(activity, "三国演义", favourites);
        assertTrue(row(history, 0).startsWith("三国演义->第二回 35%, "));

        shadowOf(history).performItemClick(0);
        Intent listen = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListenActivity1.class.getName(), listen.getComponent().getClassName());
        assertEquals("~~listen~~__chapter__b1__ximalaya", listen.getStringExtra("com.galdevia.android.secretary.listenactivity.id"));
        Bundle where = listen.getBundleExtra("com.galdevia.android.secretary.listenactivity.info");
        assertEquals("c2", where.getString("songId"));
        assertEquals("35", where.getString("progress"));
    }

    @Test
    public void historyRowsAreRemovedOneByOneOrAllAtOnce()
    {
        logIn("lfdel");
        addAudio(false, "b3", "西游记", "e1", "第一回", "10");
        addAudio(false, "b4", "红楼梦", "f1", "第一回", "20");
        addAudio(false, "b5", "聊斋", "g1", "画皮", "30");
        ListenFavoriteActivity1 activity = open(ListenFavoriteActivity1.class,
                ListenFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), false));
        ListView history = listShowing(activity, "聊斋");

        chooseFromContextMenu(history, 1, "移除");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功。");
        assertEquals(2, history.getCount());
        assertTrue(row(history, 1).startsWith("西游记"));

        chooseFromContextMenu(history, 0, "全部移除");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已清空收听历史。");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ShadowLooper.idleMainLooper();
        listShowing(activity, "听吧播放历史为空。");
    }
}
