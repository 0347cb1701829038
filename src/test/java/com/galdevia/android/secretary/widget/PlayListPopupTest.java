/*
 * Opens the play-queue popup of MusicActivity1 and works it through its list adapter. It shows
 * three songs, and a tap on a name plays that song. A tap on delete removes a row without changing
 * the song that is playing. Clear closes the popup and empties the media controller's queue, after
 * which the list button shows only a toast.
 */
package com.galdevia.android.secretary.widget;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MusicActivity1;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.galdevia.android.secretary.activity.MusicActivityTest.play;
import static com.galdevia.android.secretary.activity.MusicActivityTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayListPopupTest extends MediaAppTest
{
    private static PopupWindow popup()
    {
        // The application shadow gives the PopupWindow shown last, so every helper reads the
        // current popup again.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static ListView queue()
    {
        return popup().getContentView().findViewById(R.id.player_list_list);
    }

    /** 播放列表第 i 行 */
    private static View item(int i)
    {
        // Passing no recycled view makes the adapter build a new row each time, so a click reaches
        // the listeners the adapter sets on that row.
        return queue().getAdapter().getView(i, null, queue());
    }

    private static String name(int i)
    {
        return ((TextView) item(i).findViewById(R.id.player_item_name)).getText().toString();
    }

    @Test
    public void showsTheQueueAndPlaysDeletesAndClearsItsSongs()
    {
        MusicActivity1 a = play(1, "夜色 - 林雨");
        a.findViewById(R.id.player_list).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(popup().isShowing());
        assertEquals(3, queue().getAdapter().getCount());
        assertEquals("月光下 歌手:林雨", name(0));

        item(2).findViewById(R.id.player_item_name).performClick();
        waitUntil(() -> "星河 - 陈风".equals(playing(a)) && player().isPlaying());

        // Deleting row 0 removes 月光下, which moves 夜色 to the top while 星河 keeps playing.
        item(0).findViewById(R.id.player_item_delete).performClick();
        waitUntil(() -> queue().getAdapter().getCount() == 2);
        assertEquals("夜色 歌手:林雨", name(0));
        assertEquals("星河 - 陈风", playing(a));

        popup().getContentView().findViewById(R.id.player_list_button_clear).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(popup().isShowing());
        // The popup closes at once, but the media controller's queue empties later, hence the
        // wait.
        waitUntil(() -> a.getMediaController().getQueue().isEmpty());
        a.findViewById(R.id.player_list).performClick();
        assertEquals("播放列表为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
