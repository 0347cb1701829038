/*
 * Receives repeated countdown tick broadcasts, counts them in a static counter, and ends the
 * countdown when the count reaches the "countdown_time" preference (default 60). An ACTION_STOP
 * broadcast ends it at once instead. Between ticks, update refreshes a progress notification
 * showing count/total. On alert ticks it swaps in a notification with sound and vibration and
 * speaks the minutes left through MainActivity. Both ending paths go through stopCountdown, which
 * cancels the alarm PendingIntent aimed at this receiver, resets the counter and removes the
 * notification; they then broadcast action_over and clear MainActivity's countdown flag.
 */
package com.galdevia.android.secretary.broadcast;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.CountdownSettingsActivity;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.tool.NotificationHelper;

public class CountdownBroadcast extends BroadcastReceiver {

    /**
     * Static because the tick total has to outlive a single receiver object; makeZero resets it to
     * 0, directly or through stopCountdown.
     */
    private static int count = 0;

    private MediaPlayer player;
    private static final String ACTION_STOP = "com.galdevia.android.secretary.countdown.ACTION_STOP";

    /**
     * Both fields are set in onReceive on every tick and read by update in the same call, so
     * update depends on onReceive having run first.
     */
    private SharedPreferences sp;
    private int countdown;

    @Override
    public void onReceive(Context context, Intent intent) {

        // User-requested end, which plays a different sound and message from the natural end in
        // the else branch.
        if (intent.getAction() != null && intent != null && intent.getAction().equals(ACTION_STOP)) {
            MediaPlayer.create(context, R.raw.countdown_stop).start();
            MainActivity.speak(context.getString(R.string.countdown_stop));
            stopCountdown(context);
            context.sendBroadcast(new Intent("com.galdevia.android.mainactivity.action_over"));
            MainActivity.setIsCountdown(false);
        } else {

            sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Read as a string preference, trimmed and parsed on every tick; the value counts
            // ticks, which the notification and speech present as minutes.
            countdown = Integer.valueOf(sp.getString("countdown_time", "60").trim());

            // Pre-increment makes this the tick number just received, so with the default of 60
            // the countdown ends on the 60th broadcast, or at once when the setting was shortened
            // below the ticks already counted.
            if (++count >= countdown) {
                context.sendBroadcast(new Intent("com.galdevia.android.mainactivity.action_over"));
                player = MediaPlayer.create(context, R.raw.countdown_over);
                player.start();
                count = 0;
                MainActivity.speak(context.getString(R.string.countdown_over));
                stopCountdown(context);
                MainActivity.setIsCountdown(false);
            } else {
                // Not the last tick yet, so only refresh the progress notification.
                update(context);
            }
        }
    }

    public static void makeZero() {
        count = 0;
    }

    public static int getCount() {
        return count;
    }

    /**
     * Rebuilds the progress notification for the current tick. Tapping its body opens
     * CountdownSettingsActivity. Its stop button launches an activity through the COUNTDOWN action
     * rather than sending ACTION_STOP to this receiver.
     */
    private void update(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.normal_notification);
        PendingIntent content_pi = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(context.getApplicationContext(), CountdownSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setTextViewText(R.id.content,context.getString(R.string.countdown_countdown) + count + '/' + countdown);

        Intent stop_intent = new Intent("com.galdevia.android.secretary.COUNTDOWN");
        stop_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent stop_pi = PendingIntent.getActivity(context.getApplicationContext(), 1, stop_intent,PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.stop,stop_pi);

        // Text handed to the builder carries the total length, e.g. the countdown label, then 60,
        // then the minute label.
        String content = context.getString(R.string.countdown_countdown) + countdown + context.getString(R.string.countdown_minute);
        Notification.Builder builder = NotificationHelper.getNotificationBuilder(context,
                NotificationHelper.Channel.CHANNEL_BACKGROUND,views,content_pi,content,null,null,true);
        Notification notification = builder.build();
        // && binds tighter than ||, so this alerts on every nonzero multiple of countdown_alert
        // (default 10) or whenever 1 to 9 ticks remain. With 60 and 10, ticks 10, 20, 30, 40 and
        // 50 alert, then every tick from 51 to 59; tick 60 never gets here because onReceive ends
        // the countdown first.
        if (count % Integer.valueOf(sp.getString("countdown_alert", "10")) == 0 && count != 0 || countdown - count < 10 && countdown - count > 0){
            long[] pattern = null;
            // Vibration stays on unless countdown_vibrator is turned off, in which case a null
            // pattern is passed.
            if (sp.getBoolean("countdown_vibrator",true)){
                pattern = new long[]{500L, 50L, 500L};
            }
            Uri sound_uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/countdown_tick");
            // The alert version replaces the plain one, using the countdown channel plus the tick
            // sound and the vibration pattern.
            builder = NotificationHelper.getNotificationBuilder(context,
                    NotificationHelper.Channel.CHANNEL_COUNTDOWN,views,content_pi,content,pattern,sound_uri,true);
            notification = builder.build();

            if (sp.getBoolean("countdown_tts",true)){
                // Speaks the ticks left, e.g. 60 - 50 = 10 followed by the minute label.
                MainActivity.speak(String.valueOf(countdown -count) + context.getString(R.string.countdown_minute));
            }
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used on every tick, so each notify replaces the previous notification;
        // stopCountdown cancels by this id.
        nm.notify(context.getResources().getInteger(R.integer.countdown),notification);
        // Announces the new tick to whatever listens for action_PROGRESS.
        context.sendBroadcast(new Intent("com.galdevia.android.mainactivity.action_PROGRESS"));
    }

    /**
     * Cancel only matches an alarm set with an equal PendingIntent, here request code 0 and an
     * explicit intent for this class.
     */
    private void stopCountdown(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), CountdownBroadcast.class);
        PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        makeZero();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(context.getResources().getInteger(R.integer.countdown));
    }
}
