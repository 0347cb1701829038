/*
 * Exercises the player screen opened from the music list's playback bar. It covers song details,
 * seeking, skipping to the next track, speed, the sleep timer and lyrics. It also covers copying
 * and sharing the link and jumping to the singer's or album's songs. It builds on MediaAppTest and
 * MusicActivityTest: play starts a song from the album and returns the list screen, chooseInDialog
 * answers a dialog by title, lastRequest reads the newest stub request, and player() gives the
 * media player. The open helper strings these together.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.galdevia.android.secretary.activity.MusicActivityTest.chooseInDialog;
import static com.galdevia.android.secretary.activity.MusicActivityTest.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayActivityTest extends MediaAppTest
{
    /**
     * The cast to TextView also covers Buttons, since Button extends TextView.
     */
    private static String text(PlayActivity1 p, int id)
    {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /** 播放专辑“月光”的第 i 首歌，点控制条上的曲名打开播放界面 */
    private static PlayActivity1 open(int i, String shown, String title)
    {
        MusicActivity1 a = play(i, shown);
        a.findViewById(R.id.player_name).performClick();
        // The list screen only records the player intent, so the player activity is built from it
        // by hand.
        Intent intent = shadowOf(a).getNextStartedActivity();
        PlayActivity1 p = Robolectric.buildActivity(PlayActivity1.class, intent).setup().get();
        // The song name is filled in asynchronously, so open waits for it before returning.
        waitUntil(() -> title.equals(text(p, R.id.play_textview_name)));
        return p;
    }

    @Test
    public void showsTheSongAndSeeksWithTheBar()
    {
        PlayActivity1 p = open(1, "夜色 - 林雨", "夜色");
        assertEquals("歌手：林雨", text(p, R.id.play_author));
        assertEquals("专辑：月光", text(p, R.id.play_album));
        assertEquals("来源：清风音乐", text(p, R.id.play_web));

        SeekBar bar = p.findViewById(R.id.play_seekbar_progress);
        // Calls the listener directly with fromUser true, as a drag would. The wait only checks
        // that the position has passed 30000 ms, not an exact value.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
        waitUntil(() -> player().getCurrentPosition() >= 30000);
        p.findViewById(R.id.play_button_next).performClick();
        waitUntil(() -> "星河".equals(text(p, R.id.play_textview_name)));
    }

    @Test
    public void changesTheSpeedAndSetsTheSleepTimer()
    {
        PlayActivity1 p = open(0, "月光下 - 林雨", "月光下");
        p.findViewById(R.id.play_speed).performClick();
        // Item 4 of the speed dialog is 1.5. The choice is shown on the button, applied to the
        // player and stored under player_speed_value.
        chooseInDialog("选择播放倍速", 4);
        assertEquals("倍速：1.5", text(p, R.id.play_speed));
        waitUntil(() -> player().getPlaybackParams().getSpeed() == 1.5f);
        // A default of 1 makes the assertion fail if nothing was stored.
        assertEquals(1.5f, PreferenceManager.getDefaultSharedPreferences(p).getFloat("player_speed_value", 1), 0);

        p.findViewById(R.id.play_shutdown).performClick();
        chooseInDialog("定时关闭", 1);
        // Only the prefix is checked; the test does not fix the text after it.
        assertTrue(text(p, R.id.play_shutdown).startsWith("定时关闭 "));
    }

    @Test
    public void showsTheLyricsWithoutBlankLines()
    {
        PlayActivity1 p = open(0, "月光下 - 林雨", "月光下");
        p.findViewById(R.id.play_lyrics).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("月光下的歌词", shadowOf(dialog).getTitle().toString());
        // Three rows remain once blank lines are dropped, and item 1 is a timed lyric line.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("[00:05.00]月光洒在小路上", dialog.getListView().getAdapter().getItem(1));
        // The lyrics request carries the song's lrcid.
        assertEquals("lrc112", MusicActivityTest.lastRequest("Music2", "lrc").param("lrcid"));
    }

    @Test
    public void copiesAndSharesTheLinkOnlyWhenSomethingPlays()
    {
        // This player is built with no song, so copy can only report an empty address.
        PlayActivity1 idle = Robolectric.buildActivity(PlayActivity1.class).setup().get();
        ShadowLooper.idleMainLooper();
        idle.findViewById(R.id.play_copy).performClick();
        assertEquals("播放地址为空", ShadowToast.getTextOfLatestToast());

        PlayActivity1 p = open(1, "夜色 - 林雨", "夜色");
        p.findViewById(R.id.play_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://api.service.example/?c=Music2&method=audio&songid=12",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("播放地址已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        // Resets the toast count so the next check counts only what sharing shows.
        ShadowToast.reset();
        assertTrue(p.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        // Share is handled, returning true, and shows no toast while a link exists.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void opensTheSingersAndTheAlbumsSongs()
    {
        PlayActivity1 p = open(2, "星河 - 陈风", "星河");
        p.findViewById(R.id.play_author).performClick();
        // Tapping the singer finishes the player screen while it starts the singer's list.
        assertTrue(p.isFinishing());
        MusicActivity1 author = Robolectric.buildActivity(MusicActivity1.class, shadowOf(p).getNextStartedActivity()).setup().get();
        waitUntil(() -> row(author, R.id.list_view, 2).startsWith("同桌"));
        assertEquals("陈风", author.getTitle().toString());

        // A fresh player screen is needed because the first one has finished.
        PlayActivity1 again = open(2, "星河 - 陈风", "星河");
        again.findViewById(R.id.play_album).performClick();
        MusicActivity1 album = Robolectric.buildActivity(MusicActivity1.class, shadowOf(again).getNextStartedActivity()).setup().get();
        waitUntil(() -> row(album, R.id.list_view, 2).startsWith("星河"));
        assertEquals("月光", album.getTitle().toString());
        // The album request carries the album id of the playing song.
        assertEquals("yueguang", MusicActivityTest.lastRequest("Music2", "album").param("albumid"));
    }
}
