/*
 * Runs the countdown that MainActivity starts on ACTION_COUNTDOWN and drives it by hand. Each tick
 * takes the saved intent of the next scheduled alarm and gives it to a new CountdownBroadcast, as
 * AlarmManager would when the alarm fires. The length comes from the countdown_time preference in
 * minutes. MainActivity keeps a static countdown flag, which is cleared before each test so no
 * countdown is left running from an earlier one.
 */
package com.galdevia.android.secretary.broadcast;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CountdownBroadcastTest extends AppTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's AlarmManager shows which alarms the code has scheduled or
     * cancelled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void noCountdownRunning()
    {
        MainActivity.setIsCountdown(false);
    }

    private void setMinutes(String minutes)
    {
        // commit writes synchronously, so the new length is in place before the next tick reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("countdown_time", minutes).commit();
    }

    private ActivityController<MainActivity> startCountdown()
    {
        Intent intent = new Intent(MainActivity.ACTION_COUNTDOWN).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private void tick()
    {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A tick needs a scheduled alarm; with none, alarm is null and this throws.
        new CountdownBroadcast().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void countdownTicksEachMinuteAndEnds()
    {
        setMinutes("2");
        startCountdown();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm repeats every minute, 60 * 1000 ms.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(CountdownBroadcast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // With 2 minutes, the first tick sets the count to 1 and posts one notification; the
        // second tick ends the countdown, cancelling the alarm, removing the notification with the
        // countdown id and resetting the count to 0.
        tick();
        int id = app.getResources().getInteger(R.integer.countdown);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, CountdownBroadcast.getCount());

        tick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(id));
        assertEquals(0, CountdownBroadcast.getCount());
    }

    @Test
    public void shortenedSettingEndsARunningCountdown()
    {
        setMinutes("5");
        startCountdown();
        tick();
        tick();
        tick();
        // After three ticks of a 5-minute countdown, the length drops to 2, and the next tick ends
        // the countdown even though the count has passed the new length rather than reached it.
        setMinutes("2");
        tick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theCountdownActionAgainStopsIt()
    {
        setMinutes("60");
        ActivityController<MainActivity> controller = startCountdown();
        assertNotNull(alarms.peekNextScheduledAlarm());
        // A second ACTION_COUNTDOWN delivered to the running activity cancels the alarm and shows
        // the stop toast.
        controller.newIntent(new Intent(MainActivity.ACTION_COUNTDOWN));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.countdown_stop), ShadowToast.getTextOfLatestToast());
    }
}
