/*
 * Checks the dice game screen: the one-time bonus, how bets are validated, and how a roll plays
 * its sound until the bet is settled. A @Before hook makes every media source report a 1000 ms
 * length and keeps the last MediaPlayer that was created, so tests can ask whether the roll sound
 * is playing. Tests rebuild DiceActivity after a launch or a settlement to show that the balance
 * is stored and the bonus is not given again.
 */
package com.galdevia.android.secretary.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.FindFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DiceActivityTest extends AppTest
{
    private MediaPlayer player;

    @Before
    public void soundPlays()
    {
        // Every media source reports a length of 1000 ms, so the screen's player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the most recently created player for the sound assertions.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    private static String text(DiceActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void bet(DiceActivity a, int choice, String coins)
    {
        // Picks the bet type, enters the coins, then presses start, the same order a user follows.
        a.findViewById(choice).performClick();
        ((EditText) a.findViewById(R.id.value)).setText(coins);
        a.findViewById(R.id.start).performClick();
    }

    @Test
    public void dailyBonusIsGivenOnceAndTheBalanceIsKept()
    {
        // The first launch without login gives 100 coins and shows a toast.
        Intent intent = FindFragmentTest.openFromFind(R.id.find_button_dice);
        ActivityController<DiceActivity> first = Robolectric.buildActivity(DiceActivity.class, intent).setup();
        assertEquals("赠送100金币", ShadowToast.getTextOfLatestToast());
        assertEquals("积分：100", text(first.get(), R.id.point));
        // Destroying and rebuilding shows that the bonus is given once while the 100 coin balance
        // stays.
        first.pause().stop().destroy();

        ShadowToast.reset();
        DiceActivity again = Robolectric.buildActivity(DiceActivity.class).setup().get();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("积分：100", text(again, R.id.point));
    }

    @Test
    public void loggedInPlayerGetsTheLargerBonus()
    {
        // A logged-in player gets 200 coins instead of 100.
        login("dice_player");

        DiceActivity a = Robolectric.buildActivity(DiceActivity.class).setup().get();
        assertEquals("赠送200金币", ShadowToast.getTextOfLatestToast());
        assertEquals("积分：200", text(a, R.id.point));
    }

    @Test
    public void betNeedsAChoiceAndNoMoreThanTheBalance()
    {
        DiceActivity a = Robolectric.buildActivity(DiceActivity.class).setup().get();
        a.findViewById(R.id.start).performClick();
        assertEquals("请选择压大还是压小。", ShadowToast.getTextOfLatestToast());
        bet(a, R.id.big, "");
        assertEquals("请输入压住的金币树。", ShadowToast.getTextOfLatestToast());
        bet(a, R.id.big, "0");
        assertEquals("压住的金币树不能小于1个。", ShadowToast.getTextOfLatestToast());
        // The balance is 100, so a bet of 500 is refused.
        bet(a, R.id.big, "500");
        assertEquals("对不起，您的金币总数不够，您不能压住500个。", ShadowToast.getTextOfLatestToast());

        // Number mode hides the size choice and needs a chosen number; failed checks leave start
        // enabled.
        a.findViewById(R.id.number).performClick();
        assertFalse(a.findViewById(R.id.size_mode).isShown());
        a.findViewById(R.id.start).performClick();
        assertEquals("请选择要压住的数字。", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void rollPlaysItsSoundUntilTheBetIsSettled() throws InterruptedException
    {
        DiceActivity a = Robolectric.buildActivity(DiceActivity.class).setup().get();
        bet(a, R.id.big, "10");
        // Start stays disabled for the whole roll, and the sound plays for that time.
        assertFalse(a.findViewById(R.id.start).isEnabled());
        assertTrue(player.isPlaying());
        // The time text counts seconds; the sound is still playing once one second has passed.
        waitUntil(() -> text(a, R.id.time).equals("1秒"));
        assertTrue(player.isPlaying());

        // 一次掷骰约30秒
        long end = System.currentTimeMillis() + 40000;
        // Sleeping in real time and then idling the looper lets the game's timer advance, for up
        // to 40 seconds.
        while (!a.findViewById(R.id.start).isEnabled() && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(a.findViewById(R.id.start).isEnabled());
        assertFalse(player.isPlaying());
        int face = Integer.parseInt(text(a, R.id.dice));
        // A face of 4 to 6 wins a bet on big; for example, 5 with 10 coins gives 110 and 2 gives
        // 90.
        boolean win = face > 3;
        assertEquals(a.getString(win ? R.string.bigWin : R.string.bigLose, face, 10), ShadowToast.getTextOfLatestToast());
        assertEquals("积分：" + (win ? 110 : 90), text(a, R.id.point));
        // 结算时就存下余额，不等界面销毁
        DiceActivity next = Robolectric.buildActivity(DiceActivity.class).setup().get();
        // A new screen reads the same balance, which shows it was stored when the bet was settled.
        assertEquals("积分：" + (win ? 110 : 90), text(next, R.id.point));
    }
}
