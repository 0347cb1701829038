/*
 * Adds a playback bar to the bottom of each subclass screen and drives it from the MediaService
 * session. initial() builds a MediaBrowser aimed at MediaService, and onResume connects it.
 * onConnected then creates a MediaController, registers the session callback and pushes the
 * current title and state into the bar, while onPause unregisters and disconnects. updateState
 * shows or hides the bar and relabels its play button, and every button press reaches the
 * transport controls through one shared click listener. The static style() dialog saves its choice
 * under "playstyle", which initView reads back when the bar is rebuilt on each start.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;
import com.galdevia.android.secretary.widget.MediaPlayerView;
import com.galdevia.android.secretary.widget.PlayListPopup;

import java.util.List;

/**
 * 基础的播放活动界面
 * 这个页面会添加一个播放控制条界面
 */

public abstract class BasePlayerActivity1 extends BaseFragmentActivity {

    /**
     * Rebuilt by initView on every onStart and dropped from the layout in onStop. It is protected
     * so subclasses can reach the bar.
     */
    protected MediaPlayerView mFloatView;
    /**
     * Last known session state; null until a connection supplies one. While it is null, play() and
     * updateState() return without doing anything.
     */
    private PlaybackState mPlaybackState;
    /**
     * Whether mFloatView is currently attached to mContentContainer; addView checks it so the bar
     * is not added twice.
     */
    private boolean isShow = false;

    /**
     * The most recent list popup opened from the list button; onQueueChanged only touches it while
     * it is showing.
     */
    private PlayListPopup popup;

    /**
     * The R.id.player_area view found in initView; while it is null, addView and removeView change
     * nothing.
     */
    private ViewGroup mContentContainer;
    private MediaBrowser mMediaBrowser;
    private MediaController mMediaController;
    private MediaController.TransportControls mTransportControls;

    /**
     * Registered in onConnected and unregistered in onPause and onConnectionSuspended, so updates
     * arrive only while the screen is in front.
     */
    private final MediaController.Callback mSessionCallback = new MediaController.Callback() {
        @Override
        public void onSessionDestroyed() {
            removeView();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // A null state is ignored, so mPlaybackState keeps the last real value.
            if (state == null) {
                return;
            }
            mPlaybackState = state;
            updateState();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            if (metadata == null) {
                return;
            }
            updateMetadata(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
            if (popup != null && popup.isShow()) {
                // An open popup shows the new queue, but a null or empty queue closes it instead
                // of leaving an empty list on screen.
                if (queue != null && !queue.isEmpty()) {
                    popup.setList(queue);
                } else {
                    popup.dismiss();
                }
            }
        }
    };

    private final MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            // No controller can be built without a token, so the connection is treated as
            // unusable.
            if (mMediaBrowser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }

            mMediaController = new MediaController(BasePlayerActivity1.this, mMediaBrowser.getSessionToken());
            mTransportControls = mMediaController.getTransportControls();
            mMediaController.registerCallback(mSessionCallback);
            // Registers the controller with the activity so that media keys and volume keys are
            // routed to this session.
            setMediaController(mMediaController);

            MediaMetadata metadata = mMediaController.getMetadata();
            if (metadata != null) {
                updateMetadata(metadata);
            }

            // The state is read directly here because the callback only fires on later changes.
            // This shows or hides the bar at once, and a null state leaves it as it is.
            mPlaybackState = mMediaController.getPlaybackState();
            updateState();
        }

        @Override
        public void onConnectionSuspended() {
            // Clearing the controller fields turns the click handlers into no-ops, because each
            // one checks mTransportControls before acting.
            mMediaController.unregisterCallback(mSessionCallback);
            mTransportControls = null;
            mMediaController = null;
            setMediaController(null);
            removeView();
        }

        @Override
        public void onConnectionFailed() {

        }
    };

    /**
     * Static so other screens can reuse it. It lists R.array.dialog_item_style, and the chosen
     * index is applied in three places: the view's label, the service (through the "action_style"
     * custom action) and the preferences. For example, picking the second item gives which = 1, so
     * 1 is stored and initView later shows items[1]. The dialog only opens while the activity is
     * in the foreground.
     */
    public static void style(final Activity context, final View styleView, final MediaController.TransportControls control) {
        // 只在界面处于前台时显示对话框
        if (!ToolUtil.isActivityForeground(context, context.getClass().getName())) {
            return;
        }
        DialogUtil.showDialog(context, context.getString(R.string.dialog_title_style), context.getResources()
                .getStringArray(R.array.dialog_item_style), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] items = context.getResources().getStringArray(R.array.dialog_item_style);
                if (styleView instanceof MediaPlayerView) {
                    ((MediaPlayerView) styleView).setStyle(items[which]);
                } else if (styleView instanceof Button) {
                    ((Button) styleView).setText(items[which]);
                }

                if (null != control) {
                    // The control may be null when no session is connected, in which case only the
                    // label and the stored preference change.
                    control.sendCustomAction("action_style", MediaService.createStyleBundle(which));
                }

                // Read back by initView to restore the bar's style label.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("playstyle", which).apply();

                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh bar is created on each start, before onResume connects, so connection callbacks
        // always find mFloatView set.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMediaBrowser != null) {
            // Connects on every resume and is paired with the disconnect in onPause.
            mMediaBrowser.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaController != null) {
            // The callback is unregistered before disconnecting so no further state updates reach
            // a paused screen.
            mMediaController.unregisterCallback(mSessionCallback);
        }
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The bar is detached here; the next onStart builds a new one.
        removeView();
    }

    @Override
    protected void initial(Bundle saveInstanceState) {
        // playerArea中载入播放控制界面
        content_res = R.layout.activity_base_player;

        // The browser must exist before onResume, which connects it. It is only created here, not
        // connected.
        mMediaBrowser = new MediaBrowser(this, new ComponentName(this, MediaService.class), mConnectionCallback, null);

        super.initial(saveInstanceState);
    }

    /**
     * setFlags below replaces any flags already on the intent with FLAG_ACTIVITY_NO_ANIMATION
     * alone, rather than adding to them.
     */
    @Override
    public void startActivity(Intent intent) {
        // 隐藏启动界面的动画
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        // 隐藏结束界面的动画
        super.finish();
        // Passing 0 and 0 right after finish() turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * 初始化播放控制区域
     */
    private void initView() {
        mContentContainer = (ViewGroup) findViewById(R.id.player_area);
        // 初始化播放控制条
        mFloatView = new MediaPlayerView(this);
        mFloatView.setPreviousListener(mClickListener);
        mFloatView.setNextListener(mClickListener);
        mFloatView.setPlayListener(mClickListener);
        mFloatView.setStyleListener(mClickListener);
        mFloatView.setListListener(mClickListener);
        // All six buttons share mClickListener, which chooses an action by view id.
        mFloatView.setNameListener(mClickListener);
        // Long presses send -ONE_PROGRESS and ONE_PROGRESS to seekTo, which MediaService takes as a
        // step back or forward from the current position; mTransportControls is null until connected.
        mFloatView.setPreviousLongListener(new MediaPlayerView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                if (null != mTransportControls) {
                    mTransportControls.seekTo(-MediaService.ONE_PROGRESS);
                }
            }
        });
        mFloatView.setNextLongListener(new MediaPlayerView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                if (null != mTransportControls) {
                    mTransportControls.seekTo(MediaService.ONE_PROGRESS);
                }
            }
        });
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the saved style index, falling back to 0 when it is out of range. For example,
        // a stored 5 with three items becomes 0.
        int style = pref.getInt("playstyle", 0);
        String[] items = getResources().getStringArray(R.array.dialog_item_style);
        if (style >= items.length) {
            style = 0;
        }
        mFloatView.setStyle(items[style]);
    }

    /**
     * 播放按钮的实现
     */
    private void play() {
        if (mTransportControls == null || mPlaybackState == null) {
            return;
        }
        // Toggles playback: playing pauses, and paused, stopped or none all start play. Other
        // states such as buffering ignore the press.
        switch (mPlaybackState.getState()) {
            case PlaybackState.STATE_PLAYING:
                mTransportControls.pause();
                break;
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_STOPPED:
            case PlaybackState.STATE_NONE:
                mTransportControls.play();
                break;
            default:
                break;
        }
    }

    /**
     * 显示播放页面
     */
    private void openPlayScreen() {
        // Goes through the overridden startActivity, so the player screen opens without an
        // animation.
        startActivity(PlayActivity1.newIntent(this));
    }

    /**
     * 播放下一个
     */
    private void next() {
        if (mTransportControls != null) {
            mTransportControls.skipToNext();
        }
    }

    /**
     * 播放上一个
     */
    private void last() {
        if (mTransportControls != null) {
            mTransportControls.skipToPrevious();
        }
    }

    /**
     * 显示播放控制条
     */
    private void addView() {
        if (isShow) {
            return;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // A view can have only one parent, and addView throws if it still has one, so the bar is
        // detached from wherever it sits first.
        ViewGroup parent = (ViewGroup) mFloatView.getParent();
        if (parent != null) {
            parent.removeView(mFloatView);
        }
        // isShow only becomes true once the bar is actually attached.
        if (mContentContainer != null) {
            mContentContainer.addView(mFloatView, lp);
            isShow = true;
        }
    }

    /**
     * 移除播放控制条
     */
    protected void removeView() {
        // Protected so subclasses can hide the bar. It is also called on session loss, suspension,
        // stop and STATE_NONE.
        if (mContentContainer != null) {
            mContentContainer.removeView(mFloatView);
            isShow = false;
        }
    }

    /**
     * 更新曲名
     */
    private void updateMetadata(MediaMetadata metadata) {
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        String author = metadata.getString(MediaMetadata.METADATA_KEY_AUTHOR);

        // An empty title falls back to R.string.song_name and an empty author to R.string.unknown.
        // For example, title "" with a null author formats song_short_information with both
        // fallback strings.
        if (title == null || title.equals("")) {
            title = getString(R.string.song_name);
        }
        if (TextUtils.isEmpty(author)) {
            author = getString(R.string.unknown);
        }
        mFloatView.setSongName(getString(R.string.song_short_information, title, author));
    }

    /**
     * 更新播放状态
     */
    private void updateState() {
        if (mPlaybackState == null) {
            return;
        }

        // STATE_NONE hides the bar; any other state shows it.
        if (mPlaybackState.getState() == PlaybackState.STATE_NONE) {
            removeView();
        } else {
            addView();
        }

        Button playButton = mFloatView.getPlayView();

        // Paused and stopped show the play label, buffering shows the buffer label, error shows a
        // toast plus the play label, and playing shows the pause label. Other states leave the
        // text unchanged, and each case skips setText when the text already matches.
        switch (mPlaybackState.getState()) {
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_STOPPED: {
                String play = getString(R.string.player_play);
                if (!TextUtils.equals(play, playButton.getText())) {
                    playButton.setText(play);
                }
                break;
            }
            case PlaybackState.STATE_BUFFERING: {
                String buffer = getString(R.string.player_buffer);
                if (!TextUtils.equals(buffer, playButton.getText())) {
                    playButton.setText(buffer);
                }
                break;
            }
            case PlaybackState.STATE_ERROR: {
                Toast.makeText(this, mPlaybackState.getErrorMessage(), Toast.LENGTH_SHORT).show();
                String play = getString(R.string.player_play);
                if (!TextUtils.equals(play, playButton.getText())) {
                    playButton.setText(play);
                }
                break;
            }
            case PlaybackState.STATE_PLAYING: {
                String pause = getString(R.string.player_pause);
                if (!TextUtils.equals(pause, playButton.getText())) {
                    playButton.setText(pause);
                }
                break;
            }
        }
    }

    /**
     * 监听播放控制按钮的情况
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.player_play:
                    play();
                    break;
                case R.id.player_style:
                    style(BasePlayerActivity1.this, mFloatView.getStyleButton(), mTransportControls);
                    break;
                case R.id.player_list:
                    // Each press builds a new popup from the controller's current queue and keeps
                    // it in popup so onQueueChanged can refresh it.
                    popup = new PlayListPopup(BasePlayerActivity1.this, mMediaController.getQueue());
                    popup.show(mTransportControls);
                    break;
                case R.id.player_next:
                    next();
                    break;
                case R.id.player_previous:
                    last();
                    break;
                case R.id.player_name:
                    openPlayScreen();
                    break;
                default:
                    break;
            }
        }
    };

}
