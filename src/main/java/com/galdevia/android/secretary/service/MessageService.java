/*
 * Foreground service that checks once a minute for new messages for the logged-in user and raises
 * a notification when one is found. A receiver for the system's per-minute ACTION_TIME_TICK posts
 * message 0xffff to the handler, which calls checkMessage. Checks are skipped while one is in
 * flight, after isNew has been set, or when no user is logged in. The low-priority checking notice
 * and the new-message alert share one foreground notification id.
 */
package com.galdevia.android.secretary.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MessageActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.NotificationHelper;

public class MessageService extends Service {
    private Notification.Builder notificationBuilder;
    private com.galdevia.android.secretary.module.Message messageModule;
    private boolean connecting;
    /**
     * Static and public; once true, checking stops until other code clears it or onCreate runs
     * again.
     */
    public static boolean isNew = false;
    public MessageService() {
    }
    /**
     * On Android O and later the service must start as a foreground service and call
     * startForeground soon after; onCreate does so first.
     */
    public static void startService(Context context) {
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, MessageService.class));
        } else {
            context.startService(new Intent(context, MessageService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0xffff) {
                checkMessage();
            }
        }
    };
    private BroadcastReceiver messageCheckBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute and only to receivers registered in code, as
            // in onCreate.
            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                mHandler.sendEmptyMessage(0xffff);
            }
        }
    };

    protected void checkMessage() {
        if (connecting) {
            return;
        }
        if (isNew) {
            return;
        }
        if (!MineApp.user.isLogin()) {
            return;
        }
        // Guards against overlapping checks; onFinish clears it first, so even a failed check lets
        // the next tick try again.
        connecting = true;
        // Rebuilds notificationBuilder, resetting the notice to the checking text before the
        // result is known.
        startForeground();

        messageModule.setPassword(MineApp.user.getPassword());
        messageModule.setUserId(MineApp.user.getUserId());
        messageModule.check(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String message) {
                connecting = false;
                // Any non-zero result is a failure and leaves isNew unchanged.
                if (result != 0) {
                    return;
                }

                if (!messageModule.isNew()) {
                    return;
                }
                isNew = true;
                showNotification();
            }
        });
    }

    /**
     * Reuses the builder from the last startForeground call and replaces the notification under
     * the same id, turning the silent checking notice into an alert with sound, vibration and
     * default priority.
     */
    protected void showNotification() {
        String strUri = "android.resource://" + getPackageName() + "/raw/notify";
        Uri uri = Uri.parse(strUri);
        notificationBuilder.setVibrate(new long[]{100, 50, 400, 50, 100});
        notificationBuilder.setContentText(getString(R.string.message_new_message));
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setSound(uri);
        startForeground(R.integer.message, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isNew = false;
        startForeground();
        messageModule = new com.galdevia.android.secretary.module.Message(this, 0);
        checkMessage();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(messageCheckBroadcast, filter);
    }

    private void startForeground() {
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                MessageActivity.newIntent(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = NotificationHelper.getNotificationBuilder(this, NotificationHelper.Channel.CHANNEL_MESSAGE, null, pIntent, getString(R.string.message_check_message), null, null, false);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        startForeground(R.integer.message, notificationBuilder.build());

    }

    @Override
    public void onDestroy() {
        unregisterReceiver(messageCheckBroadcast);
        // true removes the notification as the service goes away.
        stopForeground(true);
        super.onDestroy();
    }
}
