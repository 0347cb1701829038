/*
 * Checks the favourites screen MusicFavoriteActivity1 from the Mine tab and from direct intents.
 * Each test logs in under its own user name and seeds songs with addSong. It then drives list
 * rows, context-menu items, dialogs and toasts. Most steps end by waiting for a toast or a row,
 * because the screen finishes its work asynchronously. The last test shows that both favourite
 * screens start LoginActivity when there is no login, and finish when that login is cancelled.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.media.session.PlaybackState;

import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.galdevia.android.secretary.activity.AccountTestBase.clickAndOpen;
import static com.galdevia.android.secretary.activity.AccountTestBase.open;
import static com.galdevia.android.secretary.activity.AccountTestBase.openMine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicFavoriteActivityTest extends MediaAppTest
{
    private static MusicFavoriteActivity1 openFavourites(boolean love)
    {
        // The flag is passed straight to newIntent. The tests use true when working on the
        // favourites list and false when working from the history list.
        return open(MusicFavoriteActivity1.class, MusicFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), love));
    }

    /** The first item of the latest dialog's list, or null. */
    private static Object firstItem()
    {
        // Casts the newest dialog to AlertDialog, so this throws if a plain Dialog is the latest.
        // It returns null while the list is missing or empty, which lets waitUntil keep polling
        // until the items load.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        return items == null || items.getCount() == 0 ? null : items.getItemAtPosition(0);
    }

    private static void confirm()
    {
        // Presses OK on the newest dialog and idles the looper so the confirmed action runs before
        // the next step.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mineMusicButtonShowsTheFavouritesAndPlaysOne()
    {
        login("mfplay");
        addSong("0", "112", "月光下", "linyu", "林雨", "yueguang", "月光");
        addSong("0", "21", "花开", "linyu", "林雨", "chuntian", "春天");

        // The Mine tab's music button opens the favourites with the favourite label checked.
        MusicFavoriteActivity1 activity = clickAndOpen(openMine(), R.id.mine_button_music, MusicFavoriteActivity1.class);
        ListView list = listShowing(activity, "月光下");
        assertEquals(2, list.getCount());
        // 花开, seeded second, is row 0, so the entry added later is listed first.
        assertTrue(row(list, 0).startsWith("花开，歌手：林雨，专辑：春天，来源：清风音乐，时间："));
        assertTrue(((CheckedTextView) activity.findViewById(R.id.music_favourite_label_favourite)).isChecked());

        // Row 1 is 月光下 (songid 112). Clicking it must reach the playing state and send a play
        // request for 112.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> state() != null && state().getState() == PlaybackState.STATE_PLAYING);
        assertTrue(requested("Music2", "play", "songid", "112"));
    }

    @Test
    public void historySongGoesToTheFavouritesAndIntoANewPlaylistThatIsRenamedAndDeleted()
    {
        login("mflist");
        addSong("-1", "13", "星河", "chenfeng", "陈风", "yueguang", "月光");
        MusicFavoriteActivity1 activity = openFavourites(false);
        ListView history = listShowing(activity, "星河");

        // The 收藏 item copies the history entry into the favourites.
        chooseFromContextMenu(history, 0, "收藏");
        waitForToast("已加入我的收藏。");

        chooseFromContextMenu(history, 0, "加入新歌单");
        AlertDialog dialog = latestDialog();
        // OK with an empty name only shows a toast, and the dialog must stay open so a name can
        // still be typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.playlist_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText("跑步");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已加入歌单“跑步”。");
        // The toast is reset because the next step expects the same text again, and an unchanged
        // latest toast would otherwise satisfy waitForToast at once.
        ShadowToast.reset();
        chooseFromContextMenu(history, 0, "加入歌单");
        // The playlist picker is ready once the new-playlist entry is first. The playlist just
        // created, 跑步, sits at index 2.
        waitUntil(() -> activity.getString(R.string.new_playlist).equals(firstItem()));
        assertEquals("跑步", latestDialog().getListView().getItemAtPosition(2));
        shadowOf(latestDialog()).clickOnItem(2);
        waitForToast("已加入歌单“跑步”。");

        CheckedTextView label = activity.findViewById(R.id.music_favourite_label_playlist);
        // Tapping the playlist label opens a picker whose first item is 我的收藏. Item 1 switches the
        // label and page to 跑步.
        label.performClick();
        waitUntil(() -> "我的收藏".equals(firstItem()));
        shadowOf(latestDialog()).clickOnItem(1);
        assertEquals("跑步", label.getText().toString());
        ListView playlist = listShowing(activity, "星河", history);

        chooseFromContextMenu(playlist, 0, "重命名歌单");
        EditText name = latestDialog().findViewById(R.id.playlist_name);
        assertEquals("跑步", name.getText().toString());
        name.setText("晨跑");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("歌单已改名为“晨跑”。");

        // A long press on the label asks to delete the current playlist. After confirming, the
        // label reverts, the pager moves to page 1 and the history list shows 星河 again.
        label.performLongClick();
        confirm();
        waitForToast("已删除歌单“晨跑”。");
        assertEquals(activity.getString(R.string.music_favourite_label_playlist), label.getText().toString());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.favourite_container)).getCurrentItem());
        assertTrue(row(listShowing(activity, "星河", history, playlist), 0).startsWith("星河"));
    }

    @Test
    public void favouriteSongsAreEditedDeletedOneByOneAndAllAtOnce()
    {
        login("mfedit");
        addSong("0", "12", "夜色", "linyu", "林雨", "yueguang", "月光");
        addSong("0", "14", "晚风", "chenfeng", "陈风", "yueguang", "月光");
        addSong("0", "31", "同桌", "chenfeng", "陈风", "xiaoyuan", "校园");
        MusicFavoriteActivity1 activity = openFavourites(true);
        ListView list = listShowing(activity, "同桌");

        // 编辑歌曲 opens a dialog filled with the row's fields. Only the song name is changed, and the
        // refresh that follows shows the new name.
        chooseFromContextMenu(list, 0, "编辑歌曲");
        AlertDialog dialog = latestDialog();
        assertEquals("陈风", ((EditText) dialog.findViewById(R.id.author_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.song_name)).setText("同桌（现场）");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(activity.getString(R.string.edit_song_success));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        list = listShowing(activity, "同桌（现场）");

        // The list is ordered newest first (同桌, 晚风, 夜色). Deleting row 1 removes 晚风 and leaves 2
        // rows, with 夜色 moving up to row 1.
        chooseFromContextMenu(list, 1, "删除");
        confirm();
        waitForToast("删除成功。");
        assertEquals(2, list.getCount());
        assertTrue(row(list, 1).startsWith("夜色"));

        // 全部删除 clears the favourites, and after a refresh only the empty-list placeholder row
        // remains.
        chooseFromContextMenu(list, 0, "全部删除");
        confirm();
        waitForToast("已清空我的收藏。");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        listShowing(activity, "列表为空。" + activity.getString(R.string.click_refresh));
    }

    @Test
    public void withoutALoginBothFavouriteScreensAskForOneAndCloseWhenItIsLeft()
    {
        // Runs the same check for the music favourites (n == 0) and ListenFavoriteActivity1 (n ==
        // 1).
        for (int n = 0; n < 2; n++)
        {
            Activity screen = n == 0 ? openFavourites(true)
                    : open(ListenFavoriteActivity1.class, ListenFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), true));
            // peek leaves the intent queued. Its class name shows that a login was requested.
            ShadowActivity.IntentForResult login = shadowOf(screen).peekNextStartedActivityForResult();
            assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
            // Cancelling the login must make the screen finish. The simple class name labels which
            // of the two screens failed.
            shadowOf(screen).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
            assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
        }
    }
}
