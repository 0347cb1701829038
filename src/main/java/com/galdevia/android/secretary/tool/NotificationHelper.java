/*
 * Builds and posts notifications through the system NotificationManager. The Channel enum holds an
 * id, name and description for each channel. On Android O and above,
 * getNotificationBuilderInternal first registers the channel, or reuses it if it exists, then
 * makes a builder tied to that channel id; older versions get a builder with default priority. The
 * public getNotificationBuilder overloads add a custom view, tap intent, text, vibration and
 * ongoing state, and notify builds the result and posts it under the given id.
 */
package com.galdevia.android.secretary.tool;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.galdevia.android.secretary.R;

/**
 * 通知栏显示
 */

public class NotificationHelper {



    /**
     * Channel id和name
     */
    public enum Channel {

        /**
         * The id is the lasting key of the channel on the device; once a channel with this id
         * exists, createNotificationChannel hands it back unchanged.
         */
        CHANNEL_BACKGROUND("com.galdevia.android.secretary.background","后台任务", "音频播放、下载进度更新等后台任务的通知。"),
        CHANNEL_COUNTDOWN("com.galdevia.android.secretary.countdown","倒计时", "倒计时提醒通知。"),
        CHANNEL_DOWNLOAD("com.galdevia.android.secretary.download","下载", "当下载任务完成的通知。"),
        CHANNEL_MESSAGE("com.galdevia.android.secretary.message", "消息","站内新消息通知。");

        private String id;
        private String name;
        private String description;

        private Channel(String id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * @param context
     * @return
     */
    public static NotificationManager getNotificationManager(Context context) {
        // A null context gives a null manager, which notify and createNotificationChannel treat as
        // nothing to do.
        return context != null ? (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) : null;
    }


    /**
     * 发送通知
     *
     * @param context
     * @param id
     * @param builder
     */
    public static void notify(Context context, int id, Notification.Builder builder) {
        final NotificationManager manager = getNotificationManager(context);
        if (manager == null) return;

        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    /**
     * Prepare notification channel.
     *
     * @param context
     * @param channel
     * @param vibrationPattern
     * @param soundUri
     */
    public static NotificationChannel createNotificationChannel(Context context, Channel channel, long[] vibrationPattern, Uri soundUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getNotificationManager(context);
            if (manager == null) return null;
            // An existing channel is returned as is, so the sound and vibration arguments only
            // count the first time the channel is made, and changes the user made are kept.
            NotificationChannel ch = manager.getNotificationChannel(channel.getId());
            if (ch != null) return ch; // 已存在，则直接返回.

            // Default importance; later calls cannot raise it, because an existing channel is
            // returned above.
            ch = new NotificationChannel(channel.getId(), channel.getName(), NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(channel.getDescription());
            if (soundUri != null) {
                ch.setSound(soundUri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                // Passing null sound and null attributes makes the channel silent instead of using
                // the system default sound.
                ch.setSound(null, null);
            }
            if (vibrationPattern != null) ch.setVibrationPattern(vibrationPattern);
            manager.createNotificationChannel(ch);
            return ch;

        }
        // Below O there are no channels, so callers get null.
        return null;
    }

    /**
     * 打开指定Channel的设置界面
     */
    public static void openChannelSetting(Context context, Channel channel) {
        if (context == null) return;

        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());

        // Starting only a resolved activity avoids ActivityNotFoundException when no settings
        // screen handles this action.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * @param context
     * @param channel
     * @param vibrationPattern
     * @param soundUri
     * @return
     */
    public static Notification.Builder getNotificationBuilder(Context context, Channel channel, long[] vibrationPattern, Uri soundUri) {
        return getNotificationBuilderInternal(context, channel, vibrationPattern, soundUri);
    }

    /**
     * @param context
     * @param channel          Channel for Android O.
     * @param rv               Customized notification view.
     * @param pendingIntent
     * @param text
     * @param vibrationPattern
     * @param soundUri
     * @param isOnGoing
     * @return
     */
    public static Notification.Builder getNotificationBuilder(Context context, Channel channel,
                                                              RemoteViews rv, PendingIntent pendingIntent,
                                                              String text, long[] vibrationPattern,
                                                              Uri soundUri, boolean isOnGoing) {

        Notification.Builder builder = NotificationHelper.getNotificationBuilderInternal(context,
                channel, vibrationPattern, soundUri);

        if (rv != null) {
            // The custom view takes the place of the standard notification layout.
            builder = setNotificationView(builder, rv);
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
        }

        // On O and above the channel's vibration pattern applies; this builder setting covers
        // older versions.
        if (vibrationPattern != null) builder.setVibrate(vibrationPattern);

        // An ongoing notification cannot be swiped away and stays when tapped; any other one is
        // dismissed when tapped.
        builder.setAutoCancel(!isOnGoing);
        builder.setOngoing(isOnGoing);

        return builder;
    }

    /**
     * Create a {@link android.app.Notification.Builder} with default parameters, including the small
     * icon,the large icon and the sound.
     *
     * @param context
     * @param channel          Channel for Android O.Ignored when in lower version.
     * @param vibrationPattern
     * @param soundUri
     * @return {@link android.app.Notification.Builder}
     */
    private static Notification.Builder getNotificationBuilderInternal(
            Context context, Channel channel,
            long[] vibrationPattern, Uri soundUri) {
        Notification.Builder builder;
        //Android O 后需要为使用createNotificationChannel()创建一个channel。使用channel通道的重要性决定。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = newBuilderInMaxVersion(context, channel, vibrationPattern, soundUri);
        } else {
            builder = newBuilderInMinVersion(context);
        }
        // Both branches set the same uri on the builder; on O and above the channel's sound is
        // what plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //android 21开始使用Notification.Builder.setSound(uri)来发声；
            builder.setSound(soundUri);
        } else {
            builder.setSound(soundUri);
        }
        //开始设置关于notification的icon,图片等
        builder.setSmallIcon(R.drawable.ic_launcher);
        // The drawable returned for ic_launcher must be a BitmapDrawable, or this cast throws
        // ClassCastException.
        builder.setLargeIcon(((BitmapDrawable) ToolUtil.getDrawable(context, R.drawable.ic_launcher)).getBitmap());
        return builder;
    }

    /**
     * @param context
     * @return
     */
    private static Notification.Builder newBuilderInMinVersion(Context context) {
        // The application context is used so the builder holds no reference to an Activity.
        return new Notification.Builder(context.getApplicationContext()).setPriority(Notification.PRIORITY_DEFAULT);
    }

    /**
     * @param context
     * @param channel
     * @param vibrationPattern
     * @param soundUri
     * @return
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static Notification.Builder newBuilderInMaxVersion(
            Context context, Channel channel,
            long[] vibrationPattern, Uri soundUri) {
        // The channel is registered before the builder is made, so the id passed below names a
        // channel that exists.
        createNotificationChannel(context, channel, vibrationPattern, soundUri);
        return new Notification.Builder(context.getApplicationContext(), channel.getId());
    }


    /**
     * According to system's version.
     *
     * @param builder
     * @param remoteViews
     * @return
     */
    private static Notification.Builder setNotificationView(
            Notification.Builder builder, RemoteViews remoteViews) {
        // From N the custom view is set with setCustomContentView; older versions use setContent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return setCustomContent(builder, remoteViews);
        } else {
            return setContent(builder, remoteViews);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Notification.Builder setContent(Notification.Builder builder, RemoteViews rv) {
        return builder.setContent(rv);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Notification.Builder setCustomContent(Notification.Builder builder, RemoteViews rv) {
        return builder.setCustomContentView(rv);
    }

}
