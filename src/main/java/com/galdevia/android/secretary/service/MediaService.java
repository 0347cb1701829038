/*
 * Runs as a media browser service that serves browsable children to clients, builds a play queue
 * from the last list it served, and plays queue items through one shared MediaPlayer, publishing
 * state over a MediaSession. A session command such as play, skip or play-from-id picks an index
 * and calls current(), which fetches the item's play data asynchronously and then calls
 * playCurrentSong(); that method prepares the player, and onPrepared hands control to
 * configMediaPlayerState(), which starts playback only when audio focus allows. While playing, a
 * one-second handler loop republishes the playback state and throttles progress uploads to
 * PlayList. Player and data errors go through handlePlayError(), which retries the same item, then
 * skips in the last direction, then stops. All of these steps share mState, mPlayingIndex,
 * mPlayingQueue and the focus flags, so changing one path affects the others.
 */
package com.galdevia.android.secretary.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;
import android.util.Log;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.broadcast.MediaNotification;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.media.PackageValidator;
import com.galdevia.android.secretary.media.PlayList;
import com.galdevia.android.secretary.media.QueueHelper;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service is its own listener for player events and audio focus changes, so every callback
 * from the MediaPlayer or AudioManager comes back into the same shared fields used by the session
 * commands.
 */
public class MediaService extends MediaBrowserService implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "playAudio";
    public static final String CUSTOM_ACTION_STYLE="action_style";
    public static final String CUSTOM_ACTION_DELETE="action_delete";
    public static final String CUSTOM_ACTION_CLEAR="action_clear";
    public static final String CUSTOM_ACTION_speed="action_speed";
    /**
     * onSeekTo treats a position of exactly +5000 or -5000 as a relative jump in milliseconds; any
     * other position is read as a percentage of the duration.
     */
    public static final int ONE_PROGRESS=5000;
    /**
     * Period in milliseconds of the progress loop driven by mUpdateHandler.
     */
    private static final long UPDATE_TIME = 1000;
    /**
     * 3 * 60 * 1000 = 180000 ms; a second error within this window after a same-item retry makes
     * handlePlayError skip to other items instead of retrying again.
     */
    private static final long INTERVAL_ERROR_TIME = 3*60*1000;
    /**
     * Minimum gap in milliseconds between two progress uploads in updateProgress.
     */
    private static final long INTERVAL_TIME = 5000;

    /**
     * Applied to both channels while focus is lost but ducking is allowed; VOLUME_NORMAL restores
     * full volume once focus returns.
     */
    public static final float VOLUME_DUCK = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;

    /**
     * The keys KEY_CURRENT and KEY_DURATION go into the playback state extras and are read back by
     * getCurrent and getDuration.
     */
    private static final String KEY_CURRENT="current";
    private static final String KEY_DURATION="duration";
    private static final String KEY_IS_CONTINUE="is_continue";

    /**
     * These keys are used both in command bundles and as preference keys, so the style and speed
     * persist across service restarts.
     */
    public static final String KEY_PLAY_STYLE="playstyle";
    public static final String KEY_SPEED="player_speed_value";
    private SharedPreferences sp;

    /**
     * Index into mPlayingQueue; it can fall out of range after deletes or a queue rebuild, so
     * every use checks QueueHelper.isIndexPlayable first.
     */
    private int mPlayingIndex;//当前播放音频下标

    private MediaNotification mMediaNotification;

    /**
     * Static, so it survives across calls; it makes current() call startService at most once until
     * destroyService resets it.
     */
    private static boolean mServiceStarted=false;


    public enum Style{
        STYLE_ORDER,//顺序播放
        STYLE_SINGLE_CYCLE,//单曲循环
        STYLE_RANDOM;//随机播放

        /**
         * Maps a stored ordinal back to a value; an unknown position such as 7 or -1 falls back to
         * STYLE_ORDER.
         */
        public static Style getInstance(int position){
            for (Style style:Style.values()){
                if (position==style.ordinal())
                    return style;
            }
            return STYLE_ORDER;
        }
    }

    private MediaSession mSession;//会话
    // our media player
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private AudioAttributes mMediaAttribute;
    /**
     * Replaced as a whole by generateQueue and edited in place by deleteItem and clearPlayList; it
     * is pushed to the session after each change.
     */
    private List<MediaSession.QueueItem> mPlayingQueue;//播放项
    private PlayList playList;
    /**
     * The state published to the session; updatePlaybackState overwrites it with STATE_ERROR
     * whenever it is given an error message.
     */
    private int mState=PlaybackState.STATE_NONE;
    private WifiManager.WifiLock mWifiLock;
    private float mSpeed;

    /**
     * A pending request to start playback; configMediaPlayerState consumes and clears it once
     * focus allows and the player is prepared or absent.
     */
    private boolean mPlayOnFocusGain;
    /**
     * Stays false from playCurrentSong until onPrepared, so start() is never called on a player
     * that is still preparing.
     */
    private boolean mPlayerPrepared;
    private AudioFocus mAudioFocus=AudioFocus.NoFocusNoDuck;
    private enum AudioFocus{
        NoFocusNoDuck,//焦点已经失去且不能下降音量。
        NoFocusCanDuck,//焦点已经失去，但可以下降音量。
        Focused//我们有焦点。
    }
    private Style mStyle;
    /**
     * Static list of the children last sent to a browser, and the only source generateQueue builds
     * the queue from; addCurrentList can also fill it.
     */
    private static List<MediaBrowser.MediaItem> currentList;//当前播放列表
    private AudioFocusRequest mFocusRequest;
    private static final String KEY_DELETE_POSITION = "delete_pos";
    /**
     * errorSingleCount counts retries of the same item and errorNextCount counts skips after
     * errors; both return to zero whenever playback actually starts.
     */
    private int errorSingleCount;
    private int errorNextCount;
    /**
     * Direction of the last move; handlePlayError skips forward when true and backward when false.
     */
    private boolean isNext=true;
    private static final int MAX_ERROR_COUNT=3;
    private long errorTime;
    /**
     * Resume point as a percentage from 0 to 100, applied once by continuePlay right after
     * playback starts.
     */
    private int continueProgress;
    private MediaMetadata currentPlayData;
    /**
     * Time of the last progress upload; it starts at 0, so the first check in isUpdate always
     * passes.
     */
    private long currentTime;

    /**
     * Builds the extras for CUSTOM_ACTION_STYLE; the int is a Style ordinal.
     */
    public static Bundle createStyleBundle(int style){
        Bundle bundle=new Bundle();
        bundle.putInt(KEY_PLAY_STYLE,style);
        return bundle;
    }

    /**
     * The id is a queue id, not a list index; deleteItem maps it back to an index.
     */
    public static Bundle createDeleteBundle(long id){
        Bundle bundle=new Bundle();
        bundle.putLong(KEY_DELETE_POSITION,id);
        return bundle;
    }

    /**
     * Reads the extras that updatePlaybackState adds only while the player is playing; returns 0
     * when they are absent.
     */
    public static long getDuration(Bundle bundle){
       return bundle.getLong(KEY_DURATION, 0);
    }

    public static long getCurrent(Bundle bundle){
        return bundle.getLong(KEY_CURRENT, 0);
    }

    public static Bundle getSpeedBundle(float speed){
        Bundle bundle=new Bundle();
        bundle.putFloat(KEY_SPEED,speed);
        return bundle;
    }

    /**
     * Sets the flag that onPlayFromMediaId checks before it resumes from the "progress" extra in
     * the same bundle.
     */
    public static void addIsContinue(Bundle bundle,boolean isContinue){
        if (bundle==null)
            return;
        bundle.putBoolean(KEY_IS_CONTINUE,isContinue);
    }

    public static void stopService(Context context){
       context.stopService(new Intent(context, MediaService.class));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Restores the saved speed, default 1x, and the saved style, default ordinal 0, which is
        // STYLE_ORDER.
        sp= PreferenceManager.getDefaultSharedPreferences(this);
        mSpeed=sp.getFloat(KEY_SPEED,1f);
        mStyle=Style.getInstance(sp.getInt(KEY_PLAY_STYLE,0));
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is created here but acquired only in playCurrentSong and released in
        // relaxResources.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MusicDemo_lock");
        // Audio attributes must be built before the focus request, because initialFocusRequest
        // reads mMediaAttribute.
        if (Build.VERSION.SDK_INT>=21)
           initialAudioAttributes();
        if (Build.VERSION.SDK_INT>=26)
            initialFocusRequest();
        playList=PlayList.getInstance();
        // Reset on every create because the field is static and would otherwise keep entries from
        // an earlier instance.
        currentList=new ArrayList<>();
        mPlayingQueue = new ArrayList<>();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Start a new MediaSession
        mSession = new MediaSession(this, "MyService");
        // The token has to be set so connecting browsers can attach controllers to this session.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // Extras published on the session for connected controllers to read; the keys ask them to
        // reserve room for the skip-next and skip-previous controls.
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
        bundle.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
        mSession.setExtras(bundle);
        mMediaNotification=new MediaNotification(this);
    }

    @Override
    public void onDestroy() {
        // destroyService runs before the session is released, because it still publishes a final
        // state and stops the notification through it.
        destroyService();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
        // Returning null refuses the connection, so callers that PackageValidator rejects cannot
        // browse.
        if (!PackageValidator.isCallerAllowed(this, s, i)) {
            return null;
        }
        return new BrowserRoot("~~root~~",null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowser.MediaItem>> result) {
        if (playList==null)
            playList=PlayList.getInstance();
        // detach lets the result be sent later from the asynchronous PlayList callback; it must be
        // called before this method returns.
        result.detach();
        // Loading the root clears the cached list, so no parent item is found below and retrieval
        // runs with a null item.
        if (MediaIdHelper.isRootId(parentId)){
            currentList.clear();
        }
        MediaBrowser.MediaItem item=null;
        // Finds the previously served item whose id equals parentId and passes it to retrieveMedia
        // as the parent's description.
        if (currentList!=null&&!currentList.isEmpty()){
            for (MediaBrowser.MediaItem itemData:currentList){
                if (parentId.equals(itemData.getMediaId())){
                  item=itemData;
                  break;
                }
            }
        }
        playList.retrieveMedia(this, parentId,item, new PlayList.Callback() {
            @Override
            public void onFinish(boolean isSuccess) {
               if (isSuccess){
                   loadChildrenImpl(parentId,result);
               }else {
                   currentList.clear();
                   handleError(parentId,getString(R.string.not_get_play_data),result);
               }
            }
        });
    }

    private void loadChildrenImpl(final String parentId, final Result<List<MediaBrowser.MediaItem>> result) {
        // A successful fetch replaces currentList, so the next generateQueue plays from this list;
        // an empty or null list is reported as an error instead.
        List<MediaBrowser.MediaItem> dataList = playList.getDataList(parentId);
        if (dataList==null||dataList.isEmpty()){
            currentList.clear();
            handleError(parentId,getString(R.string.not_get_play_data),result);
        }else {
            currentList.clear();
            currentList.addAll(dataList);
            // Any exception thrown while sending is printed and swallowed, so a failed delivery
            // does not crash the service.
            try {
                result.sendResult(dataList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a single playable item titled ERROR_TITLE that carries the message, so the client
     * shows the error as a list entry rather than an empty list.
     */
    private void handleError(String parentId,final String error, final Result<List<MediaBrowser.MediaItem>> result){
        List<MediaBrowser.MediaItem> datas=new ArrayList<>();
        MediaDescription description=new MediaDescription.Builder().setMediaId(parentId).
                setTitle(MediaIdHelper.ERROR_TITLE).setDescription(error).build();
        MediaBrowser.MediaItem item=new MediaBrowser.MediaItem(description,MediaBrowser.MediaItem.FLAG_PLAYABLE);
        datas.add(item);
        try {
            result.sendResult(datas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 23 this does nothing and the speed is not saved; on 23 or higher the speed is
     * always saved, but applied now only if the player is playing, and otherwise applied by
     * configMediaPlayerState at the next start.
     */
    private void changeSpeed(float speed){
        if (mMediaPlayer==null)
            return;
        try {
            if (Build.VERSION.SDK_INT>=23){
                if (mMediaPlayer.isPlaying()){
                    PlaybackParams param  = mMediaPlayer.getPlaybackParams();
                    param.setSpeed(speed);
                    mMediaPlayer.setPlaybackParams(param);
                }
                mSpeed=speed;
                sp.edit().putFloat(KEY_SPEED,mSpeed).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearPlayList(){
        // stop releases the player and focus before the queue is emptied, so nothing is left
        // playing an item that has been removed.
        stop(null);
        mPlayingQueue.clear();
        mSession.setQueue(mPlayingQueue);
    }

    private void deleteItem(Bundle bundle) {
        // The bundle holds a queue id; -1 means the key was absent.
        long position = bundle.getLong(KEY_DELETE_POSITION,-1);
        if (position==-1)
            return;
        int delIndex=QueueHelper.getIndexFromQueueId(mPlayingQueue,position);
        if (!QueueHelper.isIndexPlayable(delIndex, mPlayingQueue)) {
            return;
        }
        mPlayingQueue.remove(delIndex);
        mSession.setQueue(mPlayingQueue);
        if (mPlayingQueue.isEmpty()){
            stop(null);
            return;
        }
        // When the playing item is deleted, the item now at that index plays; if the last one was
        // deleted, the index moves to the new last item. Example: with 5 items and index 4
        // playing, deleting 4 leaves 4 items, index 4 is not playable, so index becomes 3.
        if (mPlayingIndex==delIndex&&mState==PlaybackState.STATE_PLAYING){
            pause();
            mPlayingIndex=!QueueHelper.isIndexPlayable(delIndex,mPlayingQueue)?mPlayingQueue.size()-1:delIndex;
            isNext=true;
            current();
        }else if (delIndex<mPlayingIndex){
            --mPlayingIndex;
        }
    }

    /**
     * Builds the queue from currentList and picks the starting index through QueueHelper.getRandom
     * for the current style; returns false when there is nothing to queue.
     */
    private boolean generateQueue(){
        Log.i("musicservice","generate queue current list:"+currentList.size());
        if (currentList==null||currentList.isEmpty()){
            return false;
        }
        List<MediaSession.QueueItem> queue=QueueHelper.getPlayQueue(currentList);
        if (queue!=null&&!queue.isEmpty()){
            mPlayingQueue=queue;
            mSession.setQueue(mPlayingQueue);
            mSession.setQueueTitle(getString(R.string.playerback_list));
            mPlayingIndex=QueueHelper.getRandom(mStyle,mPlayingQueue);
        }else {
            return false;
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Reapplies the focus and volume state after a seek finishes.
        configMediaPlayerState();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mState = PlaybackState.STATE_STOPPED;
        updatePlaybackState(null);
        relaxResources(false);
        if (mStyle.equals(Style.STYLE_SINGLE_CYCLE)){
            isNext=true;
            current();
        }else {
           next();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
       // configMediaPlayerState decides whether to start, based on focus and mPlayOnFocusGain.
       mPlayerPrepared=true;
       configMediaPlayerState();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        // Reads the current item's "progress" extra so the retry resumes where it failed; an
        // unparsable value restarts from 0.
        if (QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue)){
            try {
                continueProgress=Integer.valueOf(mPlayingQueue.get(mPlayingIndex).getDescription().getExtras().getString("progress"));
            } catch (Exception e) {
                continueProgress=0;
                e.printStackTrace();
            }
        }
        handlePlayError(getString(R.string.playing_error));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange==AudioManager.AUDIOFOCUS_GAIN){
            mAudioFocus=AudioFocus.Focused;
        }else {
            boolean canDuck= focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            if (focusChange==AudioManager.AUDIOFOCUS_LOSS||focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT||canDuck){
                mAudioFocus=canDuck?AudioFocus.NoFocusCanDuck:AudioFocus.NoFocusNoDuck;
                if (mState==PlaybackState.STATE_PLAYING&&!canDuck){
                    mPlayOnFocusGain=true;
                }
            }
        }
        configMediaPlayerState();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
    }

    /**
     * Maps session transport commands onto the service's private playback methods.
     */
    private final class MediaSessionCallback extends MediaSession.Callback {

        @Override
        public void onPlay() {
            if (mState==PlaybackState.STATE_STOPPED||mState==PlaybackState.STATE_NONE||
                    mState==PlaybackState.STATE_ERROR){
                if ((mPlayingQueue==null||mPlayingQueue.isEmpty())&&
                       !generateQueue()){
                  updatePlaybackState(getString(R.string.generate_playlist_fail));
                  return;
                }
                if (!QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue)){
                    mPlayingIndex=QueueHelper.getRandom(mStyle,mPlayingQueue);
                }
                isNext=true;
                current();
            }else if (mState==PlaybackState.STATE_PAUSED) {
                mPlayOnFocusGain = true;
                tryToGetAudioFocus();
                configMediaPlayerState();
            }
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // An empty queue or an unknown queue id makes this a no-op.
            if (mPlayingQueue==null||mPlayingQueue.isEmpty())
                return;
            int index=QueueHelper.getIndexFromQueueId(mPlayingQueue,queueId);
            if (!QueueHelper.isIndexPlayable(index, mPlayingQueue)) {
                return;
            }
            mPlayingIndex=index;
            mState=PlaybackState.STATE_STOPPED;
            updatePlaybackState(null);
            isNext=true;
            current();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.i("musicservice","play from music id");
            if (!generateQueue()){
                updatePlaybackState(getString(R.string.generate_playlist_fail));
                return;
            }
            mPlayingIndex=QueueHelper.getIndexFromMediaId(mPlayingQueue,mediaId);
            Log.i("musicservice","queue size:"+mPlayingQueue.size()+" index:"+mPlayingIndex);
            if (!QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue)){
                updatePlaybackState(getString(R.string.not_find_the_audio));
                return;
            }
            if (extras!=null){
                if (extras.getBoolean(KEY_IS_CONTINUE)) {
                    try {
                        // The "progress" extra is a percentage string, for example "25"; a bad
                        // value restarts from 0.
                        continueProgress=Integer.valueOf(extras.getString("progress"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        continueProgress = 0;
                    }
                }
                // Fills blank album fields in every queue item from these extras.
                addInformationForListen(extras);
            }
            isNext=true;
            current();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            // Only asks the service to stop itself; the teardown runs in onDestroy through
            // destroyService.
            stopSelf();
        }

        @Override
        public void onSkipToNext() {
            next();
        }

        @Override
        public void onSkipToPrevious() {
            previous();
        }

        @Override
        public void onSeekTo(long position) {
            if (mMediaPlayer ==null)
                return;
            int target;
            if (position == ONE_PROGRESS || position == -ONE_PROGRESS) {
                target=(int) (mMediaPlayer.getCurrentPosition()+position);
            }else {
                target = (int) ((position / 100.0f) * mMediaPlayer.getDuration());
            }
            try {
                mMediaPlayer.seekTo(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (CUSTOM_ACTION_STYLE.equals(action)) {
                changeStyle(extras);
            } else if (CUSTOM_ACTION_DELETE.equals(action)){
                deleteItem(extras);
            }else if (CUSTOM_ACTION_CLEAR.equals(action)){
                clearPlayList();
            }else if (CUSTOM_ACTION_speed.equals(action)&&extras!=null){
                changeSpeed(extras.getFloat(KEY_SPEED));
            }
            updatePlaybackState(null);
        }
    }

    /**
     * Publishes buffering and then fetches the play data asynchronously; the callback rechecks the
     * index because the queue may have changed while the fetch ran.
     */
    private void current(){
        if (!QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue))
            return;
        MediaSession.QueueItem queueItem = mPlayingQueue.get(mPlayingIndex);
        mState= PlaybackState.STATE_BUFFERING;
        updatePlaybackState(null);
        playList.getPlayData(this, queueItem.getDescription().getMediaId(),queueItem, new PlayList.Callback() {
            @Override
            public void onFinish(boolean isSuccess) {
                if (!QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue))
                    return;
                if (!isSuccess) {
                    handlePlayError(getString(R.string.get_audio_information_fail));
                    return;
                }
                currentPlayData=playList.getData();
                if (currentPlayData==null){
                    handlePlayError(getString(R.string.get_audio_information_fail));
                    return;
                }
                updateMetadata();
                if (!mServiceStarted){
                    // Starting the service marks it as started, so it keeps running after browsers
                    // unbind.
                    startService(new Intent(getApplicationContext(),MediaService.class));
                    mServiceStarted=true;
                }
                MediaSession.QueueItem item = mPlayingQueue.get(mPlayingIndex);
                if (item!=null&&item.getDescription().getExtras()!=null){
                    // Copies the "expired" value from the fetched metadata into the queue item's
                    // extras.
                    item.getDescription().getExtras().putString("expired",currentPlayData.getString("expired"));
                }
                playCurrentSong();
            }
        });
    }

    /**
     * Only acts while the player is actually playing, and then also ends the progress loop.
     */
    private void pause(){
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mState=PlaybackState.STATE_PAUSED;
            updatePlaybackState(null);
            mUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    private void next(){
        // QueueHelper picks the next index for the style; an unplayable result leaves playback as
        // it is. continueProgress is cleared so the new item starts at 0.
        int index=QueueHelper.next(mPlayingIndex,mStyle,mPlayingQueue);
        if (QueueHelper.isIndexPlayable(index,mPlayingQueue)) {
            pause();
            mPlayingIndex=index;
            isNext=true;
            continueProgress=0;
            current();
        }
    }

    private void previous(){
        int index;
        index=QueueHelper.previous(mPlayingIndex,mStyle,mPlayingQueue);
        if (QueueHelper.isIndexPlayable(index,mPlayingQueue)) {
            pause();
            mPlayingIndex=index;
            // Setting isNext to false makes errors on this item skip backward as well.
            isNext=false;
            continueProgress=0;
            current();
        }
    }

    private void stop(String error){
         // The state field is set to STOPPED after publishing, so an error message shows as ERROR
         // to clients while the field ends as STOPPED.
         relaxResources(true);
         mUpdateHandler.removeCallbacksAndMessages(null);
         giveUpAudioFocus();
         updatePlaybackState(error);
         mState=PlaybackState.STATE_STOPPED;
    }

    /**
     * Ends the progress loop and drops focus and the Wi-Fi lock every time; the player itself is
     * released only when releasePlayer is true.
     */
    private void relaxResources(boolean releasePlayer) {
        mUpdateHandler.removeCallbacksAndMessages(null);
        giveUpAudioFocus();
        if (releasePlayer && mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Central start, pause and volume decision: without focus it pauses; with focus or duck it
     * sets the volume, then starts if a start is pending and the player is prepared.
     */
    private void configMediaPlayerState() {
        if (mAudioFocus==AudioFocus.NoFocusNoDuck){
           if (mState==PlaybackState.STATE_PLAYING){
               pause();
           }
        }else {
            if (mAudioFocus==AudioFocus.NoFocusCanDuck){
               if (mMediaPlayer!=null)
                   mMediaPlayer.setVolume(VOLUME_DUCK,VOLUME_DUCK);
            }else {
                if (mMediaPlayer!=null)
                    mMediaPlayer.setVolume(VOLUME_NORMAL,VOLUME_NORMAL);
            }
            if (mPlayOnFocusGain&&(mMediaPlayer==null||mPlayerPrepared)){
                // When there is no player the pending flag is simply cleared, and nothing starts.
                if (mMediaPlayer!=null){
                    mMediaPlayer.start();
                    errorSingleCount=0;
                    errorNextCount=0;
                    // Speed is applied after start() because changeSpeed only changes the params
                    // of a playing player.
                    changeSpeed(mSpeed);
                    mState=PlaybackState.STATE_PLAYING;
                    // Starts the one-second progress loop; continuePlay then applies any saved
                    // resume point.
                    updateProgress();
                    continuePlay();
                }
                mPlayOnFocusGain=false;
            }
        }
    }

    private void createMediaPlayerIfNeeded() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The stream type and attributes are applied through ToolUtil before the data source
            // is set.
            ToolUtil.setAudioStreamType(mMediaPlayer,AudioManager.STREAM_MUSIC,mMediaAttribute);
            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mMediaPlayer.setWakeMode(getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            // reset returns a reused player to the idle state so setDataSource can be called on it
            // again.
            mMediaPlayer.reset();
        }
    }

    private void playCurrentSong() {
        // Drops focus and the Wi-Fi lock from the previous item but keeps the player, then
        // requests focus again and marks a start as pending.
        relaxResources(false);
        mPlayOnFocusGain = true;
        mPlayerPrepared = false;
        tryToGetAudioFocus();
        if (!mSession.isActive())
            mSession.setActive(true);
        try {
            createMediaPlayerIfNeeded();
            String source = currentPlayData.getString(MediaMetadata.METADATA_KEY_MEDIA_URI);
            if (TextUtils.isEmpty(source)){
                handlePlayError(getString(R.string.audio_address_empty));
                return;
            }
            // prepareAsync returns at once; playback continues in onPrepared. The Wi-Fi lock is
            // acquired only if this step does not throw.
            mMediaPlayer.setDataSource(source);
            mMediaPlayer.prepareAsync();
            mWifiLock.acquire();
        } catch (IOException e) {
            e.printStackTrace();
            handlePlayError(getString(R.string.start_play_error));
        }
    }

    private void updateMetadata() {
        if (currentPlayData!=null){
            mSession.setMetadata(currentPlayData);
        }
    }

    /**
     * Progress is -1 unless the player is playing; only then are the current position and duration
     * added as extras.
     */
    private void updatePlaybackState(String error) {
        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(getAvailableActions());

        long progress=-1;
        if (mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            Bundle bundle = new Bundle();
            progress=mMediaPlayer.getCurrentPosition();
            bundle.putLong(KEY_CURRENT,progress);
            bundle.putLong(KEY_DURATION,mMediaPlayer.getDuration());
            builder.setExtras(bundle);
        }

        builder.addCustomAction(CUSTOM_ACTION_STYLE, "播放模式", R.drawable.ic_default_art);
        builder.addCustomAction(CUSTOM_ACTION_DELETE,"删除",android.R.drawable.ic_delete);
        builder.addCustomAction(CUSTOM_ACTION_CLEAR,"清空",android.R.drawable.ic_delete);
        builder.addCustomAction(CUSTOM_ACTION_speed,"倍速",android.R.drawable.ic_delete);

        // If there is an error message, send it to the playback state:
        if (error != null) {
            builder.setErrorMessage(error);
            mState = PlaybackState.STATE_ERROR;
        }
        // The reported speed is always 1 here, whatever mSpeed holds.
        builder.setState(mState, progress, 1, SystemClock.elapsedRealtime());

        if (QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue)){
            MediaSession.QueueItem item = mPlayingQueue.get(mPlayingIndex);
            builder.setActiveQueueItemId(item.getQueueId());
        }

        mSession.setPlaybackState(builder.build());

        // The notification is started for every state except NONE, so it is not restarted after
        // destroyService.
        if (mState!=PlaybackState.STATE_NONE)
          mMediaNotification.startNotification();
    }

    /**
     * Play is always offered, and pause only while playing; skip and play-from-id are always
     * included.
     */
    private long getAvailableActions() {
        long actions=PlaybackState.ACTION_PLAY_FROM_MEDIA_ID|PlaybackState.ACTION_PLAY_FROM_SEARCH|
                PlaybackState.ACTION_SKIP_TO_PREVIOUS|PlaybackState.ACTION_SKIP_TO_NEXT;
        if (mState==PlaybackState.STATE_PLAYING){
            actions|=(PlaybackState.ACTION_PLAY|PlaybackState.ACTION_PAUSE);
        }else {
            actions|=PlaybackState.ACTION_PLAY;
        }
        return actions;
    }

    private void tryToGetAudioFocus() {
        // Skips the request if focus is already held; on a refusal mAudioFocus keeps its old
        // value.
        if (mAudioFocus != AudioFocus.Focused && requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus=AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        // Focus is marked lost only if the abandon call succeeds.
        if (mAudioFocus == AudioFocus.Focused && cancelFocusListen() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus=AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * API 26 and above use the AudioFocusRequest built in onCreate; older versions use the
     * listener-based calls.
     */
    private int cancelFocusListen(){
        if (Build.VERSION.SDK_INT<26)
            return cancelAudioFocus();
        else
            return cancelAudioFocusUpper();
    }

    @TargetApi(26)
    private int cancelAudioFocusUpper() {
        return mAudioManager.abandonAudioFocusRequest(mFocusRequest);
    }

    @SuppressWarnings("deprecation")
    private int cancelAudioFocus() {
        return mAudioManager.abandonAudioFocus(this);
    }

    private int requestAudioFocus(){
        if (Build.VERSION.SDK_INT<26)
            return requestAudioFocusLowwer();
        else
            return requestAudioFocusUpper();
    }

    @SuppressWarnings("deprecation")
    private int requestAudioFocusLowwer() {
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    @TargetApi(26)
    private int requestAudioFocusUpper() {
        return mAudioManager.requestAudioFocus(mFocusRequest);
    }

    private void changeStyle(Bundle bundle){
        // A missing key yields 0, which is STYLE_ORDER; the raw position is saved even when
        // getInstance falls back.
        int position= bundle.getInt(KEY_PLAY_STYLE,0);
        mStyle=Style.getInstance(position);
        sp.edit().putInt(KEY_PLAY_STYLE,position).apply();
    }

    @TargetApi(21)
    private void initialAudioAttributes(){
        mMediaAttribute=new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @TargetApi(26)
    private void initialFocusRequest(){
        mFocusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(mMediaAttribute)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    /**
     * Each message calls updateProgress, which posts the next message, forming a loop every
     * UPDATE_TIME that ends only when removeCallbacksAndMessages is called.
     */
    private Handler mUpdateHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateProgress();
        }
    };

    /**
     * The loop is rescheduled before the checks, so it keeps ticking even with no playable item.
     * Example: position 30000 of 120000 stores "25" in the item's "progress" extra.
     */
    private void updateProgress() {
        updatePlaybackState(null);
        mUpdateHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
        if (!QueueHelper.isIndexPlayable(mPlayingIndex,mPlayingQueue))
            return;
        if (mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
            int progress=(int) (((float)mMediaPlayer.getCurrentPosition()/mMediaPlayer.getDuration())*100);
            mPlayingQueue.get(mPlayingIndex).getDescription().getExtras().putString("progress",progress+"");
            if (MineApp.user.isLogin()){
                // Uploads go out only for a logged-in user and at most once every INTERVAL_TIME.
                if (isUpdate()) {
                    playList.updateProgress(mPlayingQueue.get(mPlayingIndex),MineApp.user.getUsername(), MineApp.user.getUserId(),MineApp.user.getPassword());
                    currentTime=System.currentTimeMillis();
                }
            }
        }
    }

    private boolean isUpdate() {
        return System.currentTimeMillis()-currentTime>=INTERVAL_TIME;
    }

    private void destroyService(){
        // Releases the player, sets NONE and publishes it, then stops the notification and the
        // service and clears the started flag, so the next current() starts the service again.
        relaxResources(true);
        mUpdateHandler.removeCallbacksAndMessages(null);
        giveUpAudioFocus();
        mState=PlaybackState.STATE_NONE;
        updatePlaybackState(null);
        mMediaNotification.stopNotification();
        stopSelf();
        mServiceStarted=false;
    }

    /**
     * Fills only blank album fields; a missing album name is stored as "未知".
     */
    private void addInformationForListen(Bundle bundle){
        if (bundle==null)
            return;
        String album=bundle.getString(MediaMetadata.METADATA_KEY_ALBUM);
        String albumId=bundle.getString("albumId");
        for (MediaSession.QueueItem item:mPlayingQueue){
            Bundle extras = item.getDescription().getExtras();
            if (extras==null)
                continue;
            if (TextUtils.isEmpty(extras.getString("albumId")))
                extras.putString("albumId",albumId);
            if (TextUtils.isEmpty(extras.getString(MediaMetadata.METADATA_KEY_ALBUM)))
                extras.putString(MediaMetadata.METADATA_KEY_ALBUM,TextUtils.isEmpty(album)?"未知":album);
        }
    }

    private void handlePlayError(String error){
        // Trace from zero counts: the first error retries the same item, since errorTime starts at
        // 0. A second error within 180000 ms sets errorSingleCount to 4, so each later error skips
        // while errorNextCount goes 0 to 4, which gives four skips; the sixth error, with both
        // counts above 3, stops. A successful start resets both counts.
        if (errorSingleCount>MAX_ERROR_COUNT&&errorNextCount>MAX_ERROR_COUNT){
            stop(getString(R.string.player_continue_error));
            return;
        }
        if (System.currentTimeMillis()-errorTime<INTERVAL_ERROR_TIME){
            errorSingleCount=MAX_ERROR_COUNT+1;
        }
        // The player is released before retrying, so the retry or skip always starts with a new
        // player.
        relaxResources(true);
        if (errorSingleCount<=MAX_ERROR_COUNT){
            updatePlaybackState(error);
            ++errorSingleCount;
            errorTime=System.currentTimeMillis();
            current();
        }else if (errorNextCount<=MAX_ERROR_COUNT){
            updatePlaybackState(error);
            ++errorNextCount;
            if (isNext)
                next();
            else
                previous();
        }

    }

    private void continuePlay(){
        // Example: 25 with a 200000 ms duration seeks to 50000. The value is cleared so the seek
        // happens only once.
        if (continueProgress==0)
            return;
        int pro= (int) (((float)continueProgress/100f)*mMediaPlayer.getDuration());
        continueProgress=0;
        if (mMediaPlayer!=null)
            mMediaPlayer.seekTo(pro);
    }

    /**
     * Ignores null or empty input and replaces the list only when List.equals reports a
     * difference, so the next generateQueue uses these items.
     */
    public static void addCurrentList(List<MediaBrowser.MediaItem> list){
        if (list==null||list.isEmpty())
            return;
        if (currentList==null)
            currentList=new ArrayList<>();
        if (currentList.isEmpty()){
            currentList.addAll(list);
        }else {
            if (!currentList.equals(list)){
                currentList.clear();
                currentList.addAll(list);
            }
        }
    }

}
