/*
 * Tests MainActivity. The pager holds four tabs, and each tab shows its own button when clicked. A
 * launcher start offers a newer version from the stub update server until the user skips it. The
 * second test counts update requests in the stub server's request log from a mark taken before the
 * first start, and checks that the about screen's own check still offers the skipped version.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.StubServer;
import com.galdevia.stub.UpdateHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest
{
    @Test
    public void startsOnMainScreenAndEachTabOpens()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_container);
        // Four pages, one per radio tab, in the same order as the arrays below.
        assertEquals(4, pager.getAdapter().getCount());

        int[] tabs = {R.id.main_tab_secretary, R.id.main_tab_amusement, R.id.main_tab_find, R.id.main_tab_mine};
        int[] buttons = {R.id.secretary_button_weather, R.id.amusement_button_news, R.id.find_button_forum,
                R.id.mine_button_login};
        for (int i = 0; i < tabs.length; i++)
        {
            ((RadioButton) activity.findViewById(tabs[i])).performClick();
            // Lets the pager move to the chosen page before its index is checked.
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            View button = activity.findViewById(buttons[i]);
            assertNotNull(button);
            assertTrue(button.isShown());
        }
    }

    @Test
    public void startOffersANewerVersionUntilTheUserSkipsIt()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Marks the size of the request log so that only requests made by this test are counted.
        int since = StubServer.requests().size();
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本：2.4.0", ((TextView) offer.findViewById(R.id.dialog_new_version)).getText().toString());
        // The notversion button skips the offered version.
        offer.findViewById(R.id.dialog_button_notversion).performClick();
        first.finish();

        MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Waiting for a second update request makes sure the second start's check has finished
        // before the about screen is opened.
        waitUntil(() -> StubServer.requests().subList(since, StubServer.requests().size()).stream().filter(r -> UpdateHandler.HOST.equals(r.host)).count() == 2);
        // 关于's own check still offers the skipped version; the second start offered nothing
        second.findViewById(R.id.main_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        second.findViewById(R.id.mine_button_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(second).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.about_textview_version).performClick();
        // Waits for a dialog other than the first offer, which comes from the about screen's
        // check.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_new_version));
        // Counting every shown dialog proves that the second start added none.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
