/*
 * Schedules, cancels and carries out a delayed exit of the app's process through an AlarmManager
 * alarm aimed at this receiver. When the alarm fires, the receiver asks the app-wide callback to
 * finish its activities, then kills its own process.
 */
package com.galdevia.android.secretary.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.galdevia.android.secretary.MineApp;

public class ShutdownBroadcast extends BroadcastReceiver {

    public static void shutdown(Context context, long delayTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                new Intent(context.getApplicationContext(), ShutdownBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake the device; delayTime is in milliseconds.
        // Setting an alarm again with an equal PendingIntent replaces the earlier one.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delayTime, sender);
    }

    public static void cancelShutdown(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Built with the same request code and target as in shutdown, so cancel matches the
        // pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                new Intent(context.getApplicationContext(), ShutdownBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // When no callback is registered, the process is killed without finishing activities
        // first.
        if (MineApp.myCallback != null) {
            MineApp.myCallback.finishAllActivitys();

        }
        Process.killProcess(Process.myPid());
        System.exit(0);
        System.gc();
    }
}
