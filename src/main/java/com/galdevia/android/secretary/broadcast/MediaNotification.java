/*
 * Keeps a foreground media notification for MediaService in step with its media session and routes
 * the notification's buttons back to that session. The constructor looks up the session token,
 * creates a MediaController, and builds one shared RemoteViews whose previous, close and next
 * buttons send broadcasts. startNotification registers both the controller callback and this
 * object as a receiver for those broadcasts, then shows the notification; stopNotification undoes
 * both and leaves foreground. Metadata changes rebuild the whole notification through
 * startForeground. Playback-state changes only swap the play/pause button and re-post the existing
 * builder, with a full rebuild after every 50 such re-posts.
 */
package com.galdevia.android.secretary.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.PlayActivity1;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.NotificationHelper;

public class MediaNotification extends BroadcastReceiver {

    /**
     * Number of cheap re-posts updateNotificationPlaybackState makes before it calls
     * showNotification for a fresh builder; updateCount counts them and showNotification resets
     * it.
     */
    private static final int MAX_UPDATE_COUNT = 50;

    public static final String ACTION_PAUSE = "com.galdevia.android.secretary.broadcast.action_pause";
    public static final String ACTION_PLAY = "com.galdevia.android.secretary.broadcast.action_play";
    public static final String ACTION_PREV = "com.galdevia.android.secretary.broadcast.action_previous";
    public static final String ACTION_STOP = "com.galdevia.android.secretary.broadcast.action_stop";
    public static final String ACTION_NEXT = "com.galdevia.android.secretary.broadcast.action_next";


    private final MediaService mService;

    /**
     * Null until showNotification first succeeds; while it is null, playback-state updates post
     * nothing.
     */
    private Notification.Builder mNotificationBuilder;
    private MediaMetadata mMetadata;
    private PlaybackState mPlaybackState;
    private MediaSession.Token mSessionToken;
    private MediaController mController;
    private MediaController.TransportControls mTransportControls;

    /**
     * Guards against registering twice in startNotification, and tells updateSessionToken whether
     * a new controller should receive the callback.
     */
    private boolean mStarted = false;
    private int updateCount;
    /**
     * A single RemoteViews reused for every build and changed in place by showNotification and
     * updatePlayPauseAction.
     */
    private final RemoteViews rv;
    private final PendingIntent pi;
    private final NotificationManager mNotificationManager;

    /**
     * Only fires after startNotification registers it; a destroyed session makes
     * updateSessionToken swap the controller.
     */
    private final MediaController.Callback mCb = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            mPlaybackState = state;
            updateNotificationPlaybackState();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            mMetadata = metadata;
            showNotification();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // The session is gone, so fetch the service's current token and move to a new
            // controller if the token differs.
            updateSessionToken();
        }
    };

    public MediaNotification(MediaService service) {
        mService = service;
        updateSessionToken();

        rv = new RemoteViews(mService.getPackageName(), R.layout.audio_notification);
        pi = PendingIntent.getActivity(mService.getApplicationContext(), 0, PlayActivity1.newIntent(mService.getApplicationContext()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // All button PendingIntents share request code 1 but differ by action, and actions count
        // when the system matches PendingIntents, so each one stays separate.
        PendingIntent previous_pi = PendingIntent.getBroadcast(mService.getApplicationContext(), 1, new Intent(ACTION_PREV), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.previous, previous_pi);
        PendingIntent stop_pi = PendingIntent.getBroadcast(mService.getApplicationContext(), 1, new Intent(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The close button sends ACTION_STOP; the view with id stop is the play/pause toggle,
        // wired in updatePlayPauseAction.
        rv.setOnClickPendingIntent(R.id.close, stop_pi);
        PendingIntent next_pi = PendingIntent.getBroadcast(mService.getApplicationContext(), 1, new Intent(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.next, next_pi);
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public void startNotification() {

        // Calling again while already started does nothing.
        if (!mStarted) {
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_STOP);
            // While started, this registration delivers the action-only button broadcasts to
            // onReceive.
            mService.registerReceiver(this, filter);

            // Take a snapshot of the current values, because the callback only reports later
            // changes.
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            // Must be true so that later playback updates are not treated as a stopped
            // notification.
            mStarted = true;

            showNotification();
        }
    }

    public void stopNotification() {
        mStarted = false;
        mController.unregisterCallback(mCb);

        // cancel comes first so the notification is removed even when unregisterReceiver throws
        // for a receiver that was never registered.
        try {
            mNotificationManager.cancel(mService.getResources().getInteger(R.integer.music));
            mService.unregisterReceiver(this);
        } catch (IllegalArgumentException ex) {
            // ignore if the receiver is not registered.
        }
        // The true argument also removes the foreground notification.
        mService.stopForeground(true);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Each button action maps to the matching transport control; any other action is ignored.
        final String action = intent.getAction();
        if (ACTION_PAUSE.equals(action)) {
            mTransportControls.pause();
        } else if (ACTION_PLAY.equals(action)) {
            mTransportControls.play();
        } else if (ACTION_NEXT.equals(action)) {
            mTransportControls.skipToNext();
        } else if (ACTION_PREV.equals(action)) {
            mTransportControls.skipToPrevious();
        } else if (ACTION_STOP.equals(action)) {
            mTransportControls.stop();
        }
    }

    /**
     * Runs from the constructor and after the session is destroyed. A new controller is made only
     * when there is no token yet or the service returns a different one. The old controller loses
     * the callback first, and the new one gets it only while started.
     */
    private void updateSessionToken() {
        MediaSession.Token freshToken = mService.getSessionToken();
        if (null == mSessionToken || !mSessionToken.equals(freshToken)) {
            if (null != mController) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            mController = new MediaController(mService, mSessionToken);
            mTransportControls = mController.getTransportControls();
            if (mStarted) {
                mController.registerCallback(mCb);
            }
        }
    }

    /**
     * Reads mPlaybackState without a null check, so callers must make sure it is set, as both
     * callers do. While playing, the toggle shows the pause label and sends ACTION_PAUSE; in any
     * other state it shows play and sends ACTION_PLAY.
     */
    private void updatePlayPauseAction() {
        String playPauseButtonText;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackState.STATE_PLAYING) {
            playPauseButtonText = mService.getString(R.string.player_button_pause);
            intent = PendingIntent.getBroadcast(mService.getApplicationContext(), 1, new Intent(ACTION_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            playPauseButtonText = mService.getString(R.string.player_button_play);
            intent = PendingIntent.getBroadcast(mService.getApplicationContext(), 1, new Intent(ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        rv.setTextViewText(R.id.stop, playPauseButtonText);
        rv.setOnClickPendingIntent(R.id.stop, intent);
    }

    private void updateNotificationPlaybackState() {
        // With no state, or when not started, leave foreground, which also removes the
        // notification.
        if (mPlaybackState == null || !mStarted) {
            mService.stopForeground(true);
            return;
        }
        // Nothing has been shown yet because metadata or state was missing, so there is nothing to
        // update.
        if (mNotificationBuilder == null) {
            return;
        }
        // After 50 re-posts the notification is rebuilt from scratch and updateCount goes back to
        // 0, e.g. the 51st state change in a row triggers the rebuild.
        if (updateCount >= MAX_UPDATE_COUNT) {
            showNotification();
            return;
        }

        updatePlayPauseAction();
        // Ongoing only while playing, so a paused notification can be swiped away.
        mNotificationBuilder.setOngoing(mPlaybackState.getState() == PlaybackState.STATE_PLAYING);
        try {
            // Uses the same id as startForeground, so this replaces the foreground notification; a
            // failure is printed, not rethrown, and the count still advances.
            mNotificationManager.notify(mService.getResources().getInteger(R.integer.music), mNotificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateCount++;

    }

    private void showNotification() {
        // Both metadata and state are needed; until both are known, no notification appears.
        if (mMetadata == null || mPlaybackState == null) {
            return;
        }
        String title = mMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        // The author key supplies the artist name. A missing or empty author falls back to the
        // unknown string, just as a missing or empty title falls back to song_name.
        String name = mMetadata.getString(MediaMetadata.METADATA_KEY_AUTHOR);
        if(title == null || title.equals("")){
            title = mService.getString(R.string.song_name);
        }
        if(TextUtils.isEmpty(name)){
            name = mService.getString(R.string.unknown);
        }
        // Format resource filled with the title first, then the name.
        String content = mService.getString(R.string.song_short_information,title,name);
        rv.setTextViewText(R.id.content, content);

        updatePlayPauseAction();

        mNotificationBuilder = NotificationHelper.getNotificationBuilder(mService,
                NotificationHelper.Channel.CHANNEL_BACKGROUND, rv, pi, null,null,null,true);
        // Every full rebuild re-enters foreground with a freshly built notification under the
        // music id.
        mService.startForeground(mService.getResources().getInteger(R.integer.music), mNotificationBuilder.build());
        updateCount = 0;
    }
}
