/*
 * Serves the music-favourites module. The root lists two browsable categories, history and
 * favourites, identified by MusicFavorite tags. A category id starts an asynchronous fetch on the
 * shared favorite field, whose credentials are refreshed from MineApp.user first. The result
 * listener converts each returned row into a playable item whose media id and KEY_MODULE name the
 * music module, so generateHelper hands playback to MusicHelper; failures and empty lists become
 * one error item. getPlayData and updateProgress do nothing, and convertMetadata returns null.
 */
package com.galdevia.android.secretary.media;

import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.MusicFavorite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicFavoriteHelper extends DataHelper {

    public static final String LISTEN_HISTORY = MusicFavorite.PLAY_HISTORY;
    public static final String LISTEN_FAVORITE = MusicFavorite.DEFAULT_FAVORITE;

    /**
     * Internal row keys, position i mapping to MediaIdHelper.keys[i], e.g. index 6 "songName"
     * becomes the standard title key; generateData indexes this by keys.length, so both arrays
     * need the same length.
     */
    private static final String[] internalKeys = new String[] {"webname", "web", "albumName", "albumId", "authorName", "authorId", "songName",
            "songId", "songSize", "android.media.metadata.MEDIA_URI", "songRate", "fileType", "requrl", "lrcId",
            "count", "progress", "tagId", "page", "time", "moduleType"};
    /**
     * Built when the helper is instantiated, e.g. by generateHelper, so MineApp.user must already
     * exist at that point.
     */
    private MusicFavorite favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

    @Override
    public synchronized void getRootData(Context context, Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        String[] titles = new String[] {"历史", "收藏"};
        String[] catensTitles = new String[]{LISTEN_HISTORY, LISTEN_FAVORITE};

        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (int i = 0;i < titles.length;++i) {
            // Gives ids such as "~~musicFavorite~~__category__<tag>", which getData routes to
            // category.
            MediaDescription description = new MediaDescription.Builder().setMediaId(MediaIdHelper.generateChildId(MediaIdHelper.MUSIC_FAVORITE_ROOT_ID, MediaIdHelper.CATEGORY_ID, catensTitles[i], "")).setTitle(titles[i]).build();
            MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_BROWSABLE);
            list.add(item);
        }
        data.put(MediaIdHelper.MUSIC_FAVORITE_ROOT_ID, list);
        callback.onFinish(true);
    }

    @Override
    public void getData(Context context, String id, MediaBrowser.MediaItem item, Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // Only the category method is handled; other ids leave data untouched and never call the
        // callback.
        String flag = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_METHOD);
        if (MediaIdHelper.CATEGORY_ID.equals(flag)) {
            category(context, id, data, callback);
        }
    }

    @Override
    public synchronized void getPlayData(Context context, String id, MediaSession.QueueItem item, Map<String, String> data, PlayList.Callback callback) {

    }

    /**
     * 分类
     */
    private synchronized void category(Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {

        // Credentials are copied again on every call, so a login change after construction is used
        // by the next fetch.
        if (favorite == null) favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        // 重新设置用户信息
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUserId(MineApp.user.getUserId());
        // The value segment, the tag "-1" (history), "0" (favourites) or a playlist id, picks which
        // list is fetched; the result arrives through the listener.
        favorite.my(context, MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE), new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                // Any non-zero result is a failure, and the listener's error text becomes the
                // error item's message.
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                // The fetched rows are read from the favorite object after the listener reports
                // success.
                ArrayList<HashMap<String, String>> list = favorite.getMyList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "列表为空。", data, callback);
                } else {
                    data.put(id, generateData(list));
                    callback.onFinish(true);
                }
            }
        });
    }

    /**
     * 错误显示
     */
    private void handleError(String id, String message, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        MediaDescription.Builder description = new MediaDescription.Builder().setMediaId(id).setTitle(MediaIdHelper.ERROR_TITLE).setDescription(message);
        MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE | MediaBrowser.MediaItem.FLAG_PLAYABLE);
        list.add(item);
        data.put(id, list);
        callback.onFinish(true);
    }

    /**
     * 将获取的歌曲列表转化为播放列表
     */
    private List<MediaBrowser.MediaItem> generateData(List<HashMap<String, String>> dataInfo) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();

        for (HashMap<String, String> allData : dataInfo) {
            // The id points at the music module, e.g. "~~music~~__play__<songId>__<web>"; an empty
            // songId lets the web value move into the value segment.
            MediaDescription.Builder description = new MediaDescription.Builder().setMediaId(MediaIdHelper.generateChildId(MediaIdHelper.MUSIC_ROOT_ID, MediaIdHelper.PLAY_ID, allData.get("songId"), allData.get("web"))).setTitle(allData.get("songName"));

            Bundle extras = new Bundle();
            // Raw row keys are copied too, so the extras hold both the internal names and the
            // standard keys.
            for (String key : allData.keySet()) {
                extras.putString(key, allData.get(key));
            }

            String s;
            for (int i = 0; i < MediaIdHelper.keys.length; ++i) {
                // 将内部键映射为标准键
                s = allData.get(internalKeys[i]);
                // Missing or empty row values are stored as "", never null.
                extras.putString(MediaIdHelper.keys[i], s == null || s.equals("") ? "" : s);
            }
            // Overrides whatever moduleType the row mapped above, so playback always routes to the
            // music module.
            extras.putString(MediaIdHelper.KEY_MODULE, MediaIdHelper.MUSIC_ROOT_ID);
            description.setExtras(extras);
            MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
            list.add(item);
        }
        return list;
    }

    @Override
    public void updateProgress(MediaSession.QueueItem item, String username, String userId, String password) {

    }

    /**
     * Returns null instead of building metadata; callers get no MediaMetadata from this module.
     */
    @Override
    public MediaMetadata convertMetadata(Map<String, String> data) {
        return null;
    }
}
