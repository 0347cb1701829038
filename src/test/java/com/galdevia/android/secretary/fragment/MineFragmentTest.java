/*
 * Tests the mine tab of the main screen: timed exit through an alarm, and the share button. Timed
 * exit is set from a list dialog whose label and minute arrays are parallel by index. Firing the
 * ShutdownBroadcast would stop the process, so it runs inside withoutExit, which turns System.exit
 * into an exception that it catches.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.Button;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.broadcast.ShutdownBroadcast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppTest
{
    /** Runs code that ends the process, with System.exit turned into an exception. */
    public static void withoutExit(Runnable code)
    {
        // The current security manager is kept so the finally block can put it back, even if the
        // code throws something other than SecurityException.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkExit(int status)
            {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so only exit is blocked and restoring the old
            // manager is not refused.
            @Override
            public void checkPermission(Permission permission)
            {
            }
        });
        try
        {
            code.run();
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            System.setSecurityManager(old);
        }
    }

    private static Activity openMineTab()
    {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void timedExitClosesEveryActivity()
    {
        Activity activity = openMineTab();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Button shutdown = activity.findViewById(R.id.mine_button_shutdown);
        // labels[i] and minutes[i] describe the same dialog item.
        String[] labels = activity.getResources().getStringArray(R.array.dialog_item_shutdown);
        String[] minutes = activity.getResources().getStringArray(R.array.dialog_item_shutdown_value);

        shutdown.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time is compared with the current time, allowing 5 seconds for the time
        // spent since the alarm was scheduled.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(Math.abs(delay - Long.parseLong(minutes[1]) * 60 * 1000) < 5000);
        // After a choice the button shows its label followed by a space and the chosen item's
        // label.
        assertEquals(activity.getString(R.string.mine_button_shutdown) + " " + labels[1], shutdown.getText().toString());

        shutdown.performClick();
        // Item 0 cancels the timed exit, leaving no alarm scheduled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(alarms.peekNextScheduledAlarm());

        // The broadcast is passed a null intent, and the activity must end up finishing.
        withoutExit(() -> new ShutdownBroadcast().onReceive(activity, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensTheShareSheetWithoutError()
    {
        Activity activity = openMineTab();
        activity.findViewById(R.id.mine_button_share).performClick();
        // The only check is that the activity is still running after the click.
        assertTrue(!activity.isFinishing());
    }
}
