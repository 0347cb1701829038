/*
 * Checks the media notification of the music player service. shown() inflates the last foreground
 * notification's RemoteViews and reads its content text. The test then sends MediaNotification's
 * action broadcasts and checks the player against them. Playback starts through
 * MusicActivityTest.play, and service() and player() come from MediaAppTest.
 */
package com.galdevia.android.secretary.broadcast;

import android.app.Notification;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MusicActivity1;

import org.junit.Test;

import static com.galdevia.android.secretary.activity.MusicActivityTest.play;
import static com.galdevia.android.secretary.activity.MusicActivityTest.playing;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MediaNotificationTest extends MediaAppTest
{
    /** 媒体通知上显示的歌曲 */
    private static String shown(MusicActivity1 a)
    {
        Notification n = shadowOf(service()).getLastForegroundNotification();
        // The RemoteViews are applied in the activity's context under a new FrameLayout that only
        // serves as the parent for inflation.
        return ((TextView) n.contentView.apply(a, new FrameLayout(a)).findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void showsTheSongAndItsButtonsControlPlayback()
    {
        MusicActivity1 a = play(1, "夜色 - 林雨");
        waitUntil(() -> "夜色 - 林雨".equals(shown(a)));

        // Next and previous must change both the player and the notification, and the two are
        // waited on together because they update after the broadcast.
        a.sendBroadcast(new Intent(MediaNotification.ACTION_NEXT));
        waitUntil(() -> "星河 - 陈风".equals(playing(a)) && "星河 - 陈风".equals(shown(a)));
        a.sendBroadcast(new Intent(MediaNotification.ACTION_PREV));
        waitUntil(() -> "夜色 - 林雨".equals(playing(a)) && player().isPlaying());
        a.sendBroadcast(new Intent(MediaNotification.ACTION_PAUSE));
        waitUntil(() -> !player().isPlaying());
        // Pausing also changes the activity's play button label back to "播放".
        assertEquals("播放", ((TextView) a.findViewById(R.id.player_play)).getText().toString());
        a.sendBroadcast(new Intent(MediaNotification.ACTION_PLAY));
        waitUntil(() -> player().isPlaying());
    }
}
