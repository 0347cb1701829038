/*
 * Runs a player screen that controls the media session of MediaService through a MediaBrowser.
 * onResume connects the browser. Once connected, the connection callback builds a MediaController,
 * keeps its transport controls and registers a session callback. That callback's metadata and
 * playback-state events refresh the title, author, album, genre, lyrics button, play label, times
 * and progress bar. Clicks, long presses and seek-bar drags become transport-control calls or
 * custom actions; onPause unregisters the callback and disconnects, so each controller-dependent
 * action checks for null first.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.MineFragment;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Music;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;
import com.galdevia.android.secretary.widget.PlayListPopup;

import java.util.ArrayList;
import java.util.List;

public class PlayActivity1 extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Selects which metadata keys showData reads: the author name and id, or the album name and
     * id.
     */
    private static final int TYPE_AUTHOR = 0;
    private static final int TYPE_ALBUM = 1;
    /**
     * Delay in milliseconds before the first repeated step after a long press, and between later
     * steps while the button stays held.
     */
    private static final long INTERVAL_TIME = 300;
    /**
     * Handler message codes for the two hold-to-seek chains; handleMessage picks the direction by
     * comparing against the rewind code, and onTouch removes each code separately.
     */
    private static final int MESSAGE_SEEK_TO_FORWARD = 0xfffe;
    private static final int MESSAGE_SEEK_TO_REWIND = 0xffff;
    private SeekBar progress;
    private Button play, last, next, speed, style, author, album;
    private TextView name, duration, current;
    private PlayListPopup popup;
    private Button lyrics;
    private SharedPreferences sp;
    private MediaBrowser mMediaBrowser;
    private MediaController.TransportControls mTransportControls;
    private PlaybackState mPlaybackState;
    private MediaController mMediaController;
    /**
     * True while a hold-to-seek chain is queued; it stops a second long press from starting a
     * parallel chain and tells loopSeekTo whether to re-queue.
     */
    private boolean loop;

    /**
     * Builds the explicit intent other screens use to open this player.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, PlayActivity1.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play1);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The browser is only created here and connected in onResume; mConnectionCallback is
        // already set because field initializers run before onCreate.
        mMediaBrowser = new MediaBrowser(this,
                new ComponentName(this, MediaService.class),
                mConnectionCallback,
                null); // optional Bundle
        initial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects on every resume, paired with the disconnect in onPause, so the controller is
        // rebuilt each time the screen returns to the foreground.
        if (null != mMediaBrowser) {
            mMediaBrowser.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters before disconnecting so no session events reach the views while the screen
        // is paused.
        if (null != mMediaController) {
            mMediaController.unregisterCallback(mSessionCallback);
        }
        if (null != mMediaBrowser) {
            mMediaBrowser.disconnect();
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.play, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        // Shares the media URI of the current track; a missing controller, missing metadata or
        // empty URI only shows a toast, and every share branch returns true so the item counts as
        // handled.
        if (item.getItemId() == R.id.action_share) {
            MediaMetadata metadata = null == mMediaController ? null : mMediaController.getMetadata();
            if (null == metadata) {
                Toast.makeText(this, R.string.player_address_empty, Toast.LENGTH_SHORT).show();
                return true;
            }
            String url = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI);
            if (null != url && !url.equals("")) {
                // The shared title is the on-screen name, which updateContent already replaced
                // with the song_name fallback when the metadata title was empty.
                ToolUtil.showShare(this, name.getText().toString(), url, url);
            } else {
                Toast.makeText(this, R.string.player_address_empty, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // Any other menu item is reported as unhandled.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Read once up front for the copy and lyrics cases; it is null until the browser has
        // connected.
        MediaMetadata metadata = null == mMediaController ? null : mMediaController.getMetadata();
        switch (v.getId()) {
            case R.id.play_button_list:
                if (null == mMediaController) {
                    break;
                }
                // The popup gets the queue as it is now; later changes reach it through
                // onQueueChanged only while it is showing.
                popup = new PlayListPopup(this, mMediaController.getQueue());
                popup.show(mTransportControls);
                break;
            case R.id.play_button_play:
                play();
                break;
            case R.id.play_button_previous:
                last();
                break;
            case R.id.play_button_next:
                next();
                break;
            case R.id.play_button_forward:
                // A single tap steps by ONE_PROGRESS; the backward case passes the same step
                // negated.
                seekTo(MediaService.ONE_PROGRESS);
                break;
            case R.id.play_button_backward:
                seekTo(-MediaService.ONE_PROGRESS);
                break;
            case R.id.play_button_style:
                BasePlayerActivity1.style(this, style, mTransportControls);
                break;
            case R.id.play_copy: //复制按钮
                if (null == metadata) {
                    Toast.makeText(this, R.string.player_address_empty, Toast.LENGTH_SHORT).show();
                    // Returning here and breaking below both end the method, since nothing follows
                    // the switch.
                    return;
                }
                String url = metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI);
                if (null != url && !url.equals("")) {
                    // The success text is passed to the helper and also shown again as a toast
                    // right after.
                    ToolUtil.copyToClipboard(this,
                            url,
                            getString(R.string.player_copy_address_success),
                            "复制播放地址失败。");
                    Toast.makeText(this, R.string.player_copy_address_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.player_address_empty, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.play_shutdown:
                MineFragment.shutdown(this, (Button) findViewById(R.id.play_shutdown));
                break;
            case R.id.play_speed:
                changeSpeed();
                break;
            case R.id.play_lyrics:
                if (null == metadata) {
                    Toast.makeText(this, R.string.lyrics_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Lyrics need the title for the dialog heading plus the custom webId and lrcId
                // extras the session puts in the metadata.
                PlayActivity1.lyrics(this, metadata.getString(MediaMetadata.METADATA_KEY_TITLE),
                        metadata.getString("webId"), metadata.getString("lrcId"));
                break;
            case R.id.play_author:
                showData(TYPE_AUTHOR);
                break;
            case R.id.play_album:
                showData(TYPE_ALBUM);
                break;
            default:
        }
    }

    /**
     * Shows the labels from dialog_item_speed, then reads the chosen index from
     * dialog_item_speed_value, so the two arrays must line up entry for entry. The parsed float is
     * shown on the button and sent to the session as the custom action "action_speed". If the
     * third label is picked, speeds[2] is parsed and sent.
     */
    private void changeSpeed() {
        DialogUtil.showDialog(this,
                getString(R.string.dialog_title_speed),
                getResources().getStringArray(R.array.dialog_item_speed),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null == mTransportControls) {
                            Toast.makeText(PlayActivity1.this, "调整倍速失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String[] speeds = getResources().getStringArray(R.array.dialog_item_speed_value);
                        // Float.valueOf throws NumberFormatException if a value entry is not a
                        // plain number.
                        float value = Float.valueOf(speeds[which]);
                        speed.setText(getString(R.string.play_speed) + value);
                        mTransportControls.sendCustomAction("action_speed", MediaService.getSpeedBundle(value));
                    }
                });
    }

    /**
     * Starts a hold-to-seek chain after INTERVAL_TIME. Returning true consumes the long press, so
     * lifting the finger does not also fire onClick and add one more step.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.play_button_backward:
                // Without this check a second long press would queue a parallel chain and double
                // the seek rate.
                if (!loop) {
                    loop = true;
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_TO_REWIND, INTERVAL_TIME);
                }
                return true;
            case R.id.play_button_forward:
                if (!loop) {
                    loop = true;
                    mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_TO_FORWARD, INTERVAL_TIME);
                }
                return true;
            default:
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Ends the hold-to-seek chain when the finger lifts or the gesture is cancelled. Returning
        // false lets the button's normal click and long-click handling still run.
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (loop) {
                loop = false;
                // Both codes are removed because only the flag, not the direction, is tracked.
                mHandler.removeMessages(MESSAGE_SEEK_TO_REWIND);
                mHandler.removeMessages(MESSAGE_SEEK_TO_FORWARD);
            }
        }
        return false;
    }

    /**
     * Opens the list screen for the current track's author or album and closes this one. It needs
     * a non-empty id under authorId or albumId, which updateContent also uses to enable the
     * button. The child media id comes from MediaIdHelper using moduleType, scope, id and webId.
     * Module type "~~music~~" opens MusicActivity1 and "~~listen~~" opens ListenActivity1; any
     * other type does nothing.
     */
    private void showData(int type) {
        MediaMetadata metadata = null == mMediaController ? null : mMediaController.getMetadata();
        if (null == metadata) {
            Toast.makeText(this, "不能查看相关作品。", Toast.LENGTH_SHORT).show();
            return;
        }
        String scope = "";
        String keyName = "";
        String keyId = "";
        // Starts as the author notice; the album branch replaces it.
        int notice = R.string.ALBUM_ID_EMPY;
        if (type == TYPE_ALBUM) {
            notice = R.string.album_id_empty;
            keyName = MediaMetadata.METADATA_KEY_ALBUM;
            keyId = "albumId";
            scope = "album";
        } else {
            keyName = MediaMetadata.METADATA_KEY_AUTHOR;
            keyId = "authorId";
            scope = "author";
        }
        String id = metadata.getString(keyId);
        if (null == id || id.equals("")) {
            Toast.makeText(this, getString(notice), Toast.LENGTH_SHORT).show();
            return;
        }
        String moduleType = metadata.getString("moduleType");
        String webId = metadata.getString("webId");
        String value = MediaIdHelper.generateChildId(moduleType, scope, id, webId);
        String moduleName = metadata.getString(keyName);
        if (TextUtils.equals(moduleType, "~~music~~")) { //音乐
            startActivity(MusicActivity1.newIntent(this, moduleName, value));
            finish();
        } else if (TextUtils.equals(moduleType, "~~listen~~")) {
            startActivity(ListenActivity1.newIntent(this, moduleName, value));
            finish();
        }
    }

    /**
     * Passes the value unchanged to the session: callers send either a signed ONE_PROGRESS step or
     * the seek bar's 0 to 100 position. When disconnected it does nothing.
     */
    private void seekTo(int duration) {
        if (null == mTransportControls) {
            return;
        }
        mTransportControls.seekTo(duration);
    }

    /**
     * Toggles between play and pause based on the last known state. While buffering, in error or
     * in any other state the tap does nothing, and nothing happens before the first state arrives.
     */
    private void play() {
        if (null != mTransportControls && null != mPlaybackState) {
            int state = mPlaybackState.getState();
            if (state == PlaybackState.STATE_PAUSED ||
                    state == PlaybackState.STATE_STOPPED ||
                    state == PlaybackState.STATE_NONE) {
                mTransportControls.play();
            } else if (state == PlaybackState.STATE_PLAYING) {
                mTransportControls.pause();
            }
        }
    }

    private void next() {
        if (null != mTransportControls) {
            mTransportControls.skipToNext();
        }
    }

    private void last() {
        if (null != mTransportControls) {
            mTransportControls.skipToPrevious();
        }
    }

    /**
     * Binds the views and wires the listeners; it runs once from onCreate, before any connection
     * exists, so the labels start from preferences and defaults.
     */
    private void initial() {
        play = (Button) findViewById(R.id.play_button_play);
        last = (Button) findViewById(R.id.play_button_previous);
        next = (Button) findViewById(R.id.play_button_next);
        style = (Button) findViewById(R.id.play_button_style);
        name = (TextView) findViewById(R.id.play_textview_name);
        duration = (TextView) findViewById(R.id.play_textview_duration);
        current = (TextView) findViewById(R.id.play_textview_current);
        play.setOnClickListener(this);
        style.setOnClickListener(this);
        // The stored "playstyle" value indexes dialog_item_style, so it must stay within that
        // array; it defaults to the first entry.
        style.setText(getResources().getStringArray(R.array.dialog_item_style)[sp.getInt("playstyle", 0)]);
        next.setOnClickListener(this);
        last.setOnClickListener(this);
        findViewById(R.id.play_button_list).setOnClickListener(this);
        findViewById(R.id.play_button_backward).setOnClickListener(this);
        findViewById(R.id.play_button_forward).setOnClickListener(this);
        findViewById(R.id.play_button_backward).setOnLongClickListener(this);
        speed = (Button) findViewById(R.id.play_speed);
        speed.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { //低版本隐藏调整倍速按钮
            speed.setVisibility(View.GONE);
        }
        // Falls back to 1 when nothing is stored, so the label reads play_speed followed by "1.0"
        // from float concatenation.
        float value = sp.getFloat("player_speed_value", 1);
        speed.setText(getString(R.string.play_speed) + value);
        findViewById(R.id.play_button_forward).setOnLongClickListener(this);
        // Touch listeners go only on the two step buttons because only they start hold-to-seek
        // chains.
        findViewById(R.id.play_button_backward).setOnTouchListener(this);
        findViewById(R.id.play_button_forward).setOnTouchListener(this);
        // Both step buttons share one delegate that tells the two apart by view id.
        ViewCompat.setAccessibilityDelegate(findViewById(R.id.play_button_backward), delegate);
        ViewCompat.setAccessibilityDelegate(findViewById(R.id.play_button_forward), delegate);
        findViewById(R.id.play_copy).setOnClickListener(this);
        findViewById(R.id.play_shutdown).setOnClickListener(this);
        lyrics = (Button) findViewById(R.id.play_lyrics);
        lyrics.setOnClickListener(this);
        author = (Button) findViewById(R.id.play_author);
        author.setOnClickListener(this);
        album = (Button) findViewById(R.id.play_album);
        album.setOnClickListener(this);
        progress = (SeekBar) findViewById(R.id.play_seekbar_progress);
        // A max of 100 makes the position a percentage, the same scale updateState writes.
        progress.setMax(100);
        progress.setProgress(0);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps updateState's programmatic setProgress calls from
                // issuing a seek on every state refresh.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    //根据毫秒获取时间字符串
    private String getTime(int duration) {
        // Splits whole seconds into base-60 groups from the right, padding each to two digits.
        // 3725000 ms gives 3725 s: 5 then "05", 62 then "02:05", 1 then "01:02:05".
        int time = duration / 1000;
        int temp;
        String value = "";
        while (time != 0) {
            temp = time % 60;
            value = (temp < 10 ? "0" + temp : temp) + (value.equals("") ? "" : ":") + value;
            time /= 60;
        }
        // A single group means under a minute, so minutes are added: 45000 ms gives "45", then
        // "00:45". Under 1000 ms the loop never runs and the result is an empty string.
        if (value.length() == 2) {
            value = "00:" + value;
        }
        return value;
    }

    /**
     * Created while the activity is built on the main thread, so queued seek steps run on the UI
     * thread alongside the touch handlers.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message code picks the direction: MESSAGE_SEEK_TO_REWIND steps by -5000 ms,
            // anything else by +5000 ms.
            loopSeekTo(msg.what, msg.what == MESSAGE_SEEK_TO_REWIND
                    ? -MediaService.ONE_PROGRESS : MediaService.ONE_PROGRESS);
        }
    };

    /**
     * Performs one step, then queues the same message code again so the chain keeps its direction.
     */
    private void loopSeekTo(int msg, int delta) {
        seekTo(delta);
        // Re-queues itself every INTERVAL_TIME until onTouch clears loop when the finger is lifted.
        if (loop) {
            mHandler.sendEmptyMessageDelayed(msg, INTERVAL_TIME);
        }
    }

    /**
     * Gives the click and long-click actions of the step buttons their own spoken labels from
     * string resources, so accessibility users learn that holding a button keeps seeking.
     */
    private AccessibilityDelegateCompat delegate = new AccessibilityDelegateCompat() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            switch (host.getId()) {
                case R.id.play_button_backward:
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_CLICK,
                            getString(R.string.player_backward_second)));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK,
                            getString(R.string.player_backward_contain)));
                    break;
                case R.id.play_button_forward:
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_CLICK,
                            getString(R.string.player_forward_second)));
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK,
                            getString(R.string.player_forward_contain)));
                    break;
                default:
            }
        }
    };
    /**
     * Builds the controller once the browser reaches MediaService and releases it if the
     * connection is suspended; a failed connection changes nothing.
     */
    private final MediaBrowser.ConnectionCallback mConnectionCallback =
            new MediaBrowser.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // Get a MediaController for the MediaSession.
                    if (null == mMediaBrowser.getSessionToken()) {
                        // A connection without a session token throws here instead of leaving a
                        // controller-less screen.
                        throw new IllegalArgumentException("No Session token");
                    }
                    mMediaController = new MediaController(PlayActivity1.this,
                            mMediaBrowser.getSessionToken());
                    mTransportControls = mMediaController.getTransportControls();
                    mMediaController.registerCallback(mSessionCallback);
                    // Attaching the controller to the activity routes media keys and volume to
                    // this session while the screen is in front.
                    setMediaController(mMediaController);
                    // Reads the current metadata and state right away, because the session
                    // callback only reports later changes.
                    mPlaybackState = mMediaController.getPlaybackState();
                    if (null != mMediaController.getMetadata()) {
                        updateContent(mMediaController.getMetadata());
                    }
                    if (null != mPlaybackState) {
                        updateState();
                    }
                }

                @Override
                public void onConnectionSuspended() {
                    // Clears the controller and controls so click handlers turn into no-ops;
                    // mPlaybackState keeps its last value.
                    mMediaController.unregisterCallback(mSessionCallback);
                    mTransportControls = null;
                    mMediaController = null;
                    setMediaController(null);
                }

                @Override
                public void onConnectionFailed() {

                }
            };

    private final MediaController.Callback mSessionCallback = new MediaController.Callback() {
        @Override
        public void onSessionDestroyed() {

        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // A null state is ignored, so the screen keeps showing the last known one.
            if (null == state) {
                return;
            }
            mPlaybackState = state;
            updateState();
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            updateContent(metadata);
        }

        @Override
        public void onQueueChanged(List<MediaSession.QueueItem> queue) {
            // Queue changes matter only while the list popup is showing; an empty or null queue
            // dismisses it, though setList still receives it.
            if (null != popup && popup.isShow()) {
                if (null == queue || queue.isEmpty()) {
                    popup.dismiss();
                }
                popup.setList(queue);
            }
        }
    };

    /**
     * Fills the track fields, replacing an empty title with song_name and an empty author, album
     * or genre with unknown. The author label uses the host wording for "~~listen~~" items and the
     * author wording otherwise. The author and album buttons are enabled only when their ids are
     * present, and the lyrics button shows only with an lrcId.
     */
    private void updateContent(MediaMetadata metadata) {
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        if (null == title || title.equals("")) {
            title = getString(R.string.song_name);
        }
        name.setText(title);
        String str = metadata.getString(MediaMetadata.METADATA_KEY_AUTHOR);
        if (null == str || str.equals("")) {
            str = getString(R.string.unknown);
        }
        if (TextUtils.equals("~~listen~~", metadata.getString("moduleType"))) {
            author.setText(getString(R.string.play_host, str));
        } else {
            author.setText(getString(R.string.play_author, str));
        }
        if (TextUtils.isEmpty(metadata.getString("authorId"))) {
            author.setEnabled(false);
        } else {
            author.setEnabled(true);
        }

        String albumStr = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
        if (null == albumStr || albumStr.equals("")) {
            albumStr = getString(R.string.unknown);
        }
        album.setText(getString(R.string.play_album, albumStr));
        if (TextUtils.isEmpty(metadata.getString("albumId"))) {
            album.setEnabled(false);
        } else {
            album.setEnabled(true);
        }

        String genreStr = metadata.getString(MediaMetadata.METADATA_KEY_GENRE);
        if (null == genreStr || genreStr.equals("")) {
            genreStr = getString(R.string.unknown);
        }
        ((TextView) findViewById(R.id.play_web)).setText(getString(R.string.play_web, genreStr));
        // Looks up the same view as the lyrics field, through a local variable of the same name.
        TextView lyrics = (TextView) findViewById(R.id.play_lyrics);
        if (TextUtils.isEmpty(metadata.getString("lrcId"))) {
            lyrics.setVisibility(View.GONE);
        } else {
            lyrics.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The play button label names the action a tap will take: pause while playing, play when
     * paused or after an error, and a buffering notice while buffering. Stopped and other states
     * keep the old label. Text is only set when it differs.
     */
    private void updateState() {
        if (mPlaybackState == null) {
            return;
        }
        String desc;
        switch (mPlaybackState.getState()) {
            case PlaybackState.STATE_PLAYING:
                desc = getString(R.string.player_pause);
                if (!TextUtils.equals(desc, play.getText())) {
                    play.setText(desc);
                }
                break;
            case PlaybackState.STATE_PAUSED:
                desc = getString(R.string.player_play);
                if (!TextUtils.equals(desc, play.getText())) {
                    play.setText(desc);
                }
                break;
            case PlaybackState.STATE_BUFFERING:
                desc = getString(R.string.player_buffer);
                if (!TextUtils.equals(desc, play.getText())) {
                    play.setText(desc);
                }
                break;
            case PlaybackState.STATE_ERROR:
                // An error state also shows the session's error message as a toast.
                Toast.makeText(this, mPlaybackState.getErrorMessage(), Toast.LENGTH_SHORT).show();
                desc = getString(R.string.player_play);
                if (!TextUtils.equals(desc, play.getText())) {
                    play.setText(desc);
                }
                break;

        }
        // Times travel in the state extras and are read through MediaService helpers; without
        // extras the times and progress bar keep their previous values.
        Bundle extras = mPlaybackState.getExtras();
        if (null == extras) {
            return;
        }
        long total = MediaService.getDuration(extras);
        long time = MediaService.getCurrent(extras);
        duration.setText(getTime((int) total));
        current.setText(getTime((int) time));
        // Converts to a percentage: 30000 ms of 120000 ms gives 25. A zero total makes the float
        // division NaN, cast to 0, or Infinity, cast to Integer.MAX_VALUE, which setProgress
        // clamps to 100.
        progress.setProgress((int) (((float) time) / ((float) total) * 100));
    }

    /**
     * Loads lyrics for the given web and lyrics id using the logged-in user's name, id and
     * password. A non-zero result shows the returned message. On success the text is split into
     * lines, empty lines are dropped, and the rest are listed in a dialog titled with the track
     * name. It is public and static, needing only an Activity.
     */
    public static void lyrics(Activity context, String name, String web, String lyrics) {
        Music music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        music.setWeb(web);
        music.lyrics(context, lyrics, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String message) {
                if (result != 0) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                String text = music.getLyrics();
                if (null == text || text.equals("")) {
                    Toast.makeText(context, context.getString(R.string.lyrics_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Splitting on newline and dropping empty entries turns "a\n\nb" into the two
                // lines "a" and "b".
                String[] strs = text.split("\n");

                //找出每句有文字的歌词
                List<String> list = new ArrayList<>();
                for (String str : strs) {
                    if (!TextUtils.isEmpty(str)) {
                        list.add(str);
                    }
                }
                String[] all = list.toArray(new String[0]);
                DialogUtil.showDialog(context, context.getString(R.string.dialog_title_lyrics, name), all, null);
            }
        });
    }
}
