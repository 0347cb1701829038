/*
 * Drives the player buttons of MusicActivity1 through MusicActivityTest's helpers and checks the
 * results through MediaAppTest's player() and service(). Every check waits for both the shown text
 * and the player's state, because each click acts through the service and its effect arrives
 * later.
 */
package com.galdevia.android.secretary.widget;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MusicActivity1;
import com.galdevia.android.secretary.service.MediaService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static com.galdevia.android.secretary.activity.MusicActivityTest.chooseInDialog;
import static com.galdevia.android.secretary.activity.MusicActivityTest.play;
import static com.galdevia.android.secretary.activity.MusicActivityTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MediaPlayerViewTest extends MediaAppTest
{
    /**
     * The label names the action a click would take: 播放 while paused, 暂停 while playing.
     */
    private static String playText(MusicActivity1 a)
    {
        return ((Button) a.findViewById(R.id.player_play)).getText().toString();
    }

    /** 按住按钮 ms 毫秒后松开 */
    private static void hold(View button, long ms)
    {
        // The long click starts the hold. Idling the main Looper for ms lets timed callbacks fire,
        // a hand-made ACTION_UP at time ms ends the hold, and the last idle runs whatever the
        // release posted.
        button.performLongClick();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pausesPlaysAndSkipsToTheNextAndPreviousSong()
    {
        // Index 1 is 夜色 in the queue of three songs, so next goes to 星河 and previous goes back to
        // 夜色.
        MusicActivity1 a = play(1, "夜色 - 林雨");
        a.findViewById(R.id.player_play).performClick();
        waitUntil(() -> "播放".equals(playText(a)));
        assertTrue(!player().isPlaying());
        a.findViewById(R.id.player_play).performClick();
        waitUntil(() -> "暂停".equals(playText(a)) && player().isPlaying());

        a.findViewById(R.id.player_next).performClick();
        waitUntil(() -> "星河 - 陈风".equals(playing(a)) && player().isPlaying());
        a.findViewById(R.id.player_previous).performClick();
        waitUntil(() -> "夜色 - 林雨".equals(playing(a)) && player().isPlaying());
    }

    @Test
    public void holdingNextOrPreviousSeeks()
    {
        MusicActivity1 a = play(0, "月光下 - 林雨");
        hold(a.findViewById(R.id.player_next), 350);
        // A 350 ms hold on next must move the position to at least 5000 ms. The same hold on
        // previous must bring it back by more than 4000 ms while the same song keeps playing.
        waitUntil(() -> player().getCurrentPosition() >= 5000);
        int forward = player().getCurrentPosition();
        hold(a.findViewById(R.id.player_previous), 350);
        waitUntil(() -> player().getCurrentPosition() < forward - 4000);
        assertEquals("月光下 - 林雨", playing(a));
    }

    @Test
    public void choosesThePlayStyle()
    {
        MusicActivity1 a = play(0, "月光下 - 林雨");
        a.findViewById(R.id.player_style).performClick();
        chooseInDialog("选择播放模式", 1);
        assertEquals("单曲循环", ((Button) a.findViewById(R.id.player_style)).getText().toString());
        // mStyle is read by reflection and is set by the service later, hence the wait. The choice
        // is also stored as playstyle 1 in the default preferences.
        waitUntil(() -> ReflectionHelpers.getField(service(), "mStyle") == MediaService.Style.STYLE_SINGLE_CYCLE);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("playstyle", 0));
    }
}
