/*
 * Calls CrashHandler.uncaughtException twice on the test thread, each time inside
 * MineFragmentTest.withoutExit, and checks what the first crash leaves behind. That is one .log
 * file in the app_old_name/log folder of external storage, and one AlarmManager alarm whose
 * PendingIntent's saved intent names MainActivity. The second crash follows at once and must leave
 * the alarm count at one.
 */
package com.galdevia.android.secretary.module;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.fragment.MineFragmentTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashHandlerTest extends AppTest
{
    @Test
    public void aCrashWritesItsLogAndRestartsOnlyOnceAMinute()
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        MineFragmentTest.withoutExit(() -> CrashHandler.getInstance()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));

        File logs = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_old_name) + "/log");
        File[] files = logs.listFiles();
        // Exactly one file is expected, so this folder must hold no older logs when the test
        // starts.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".log"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(MainActivity.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        MineFragmentTest.withoutExit(() -> CrashHandler.getInstance()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("again")));
        // Still one alarm: the crash made right after the first schedules no new restart.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
