/*
 * Builds a two-entry browse root (history and favorites) and, when one of those categories is
 * browsed, fetches the user's audio list through a shared Favorite object. It turns each entry
 * into a browsable album item. Results go into the caller's map under the requested id. On the
 * category path the callback always gets true, even on failure, when a single error item carrying
 * the message is stored instead. The Favorite's credentials are refreshed from MineApp.user before
 * every fetch. Play data, progress updates and metadata conversion do nothing here.
 */
package com.galdevia.android.secretary.media;

import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.text.TextUtils;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.Module2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenFavoriteHelper extends DataHelper {

    /**
     * These values become the category part of the root child ids; category() tells favorites from
     * history by comparing against LISTEN_FAVORITE.
     */
    public static final String LISTEN_HISTORY = "mark";
    public static final String LISTEN_FAVORITE = "love";

    /**
     * Built at construction from the signed-in user; category() rebuilds it if null and overwrites
     * its credentials on every fetch.
     */
    private Favorite favorite = new Favorite(MineApp.user.getUsername(),MineApp.user.getUserId(),MineApp.user.getPassword());

    @Override
    public synchronized void getRootData(Context context, Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // Index-aligned with ids, so entry 0 is history and entry 1 is favorites.
        String[] titles = new String[]{"历史", "收藏"};
        String[] ids = new String[]{LISTEN_HISTORY, LISTEN_FAVORITE};
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Method "category" and the category value are encoded into the child id, and getData
            // later reads them back through TYPE_METHOD and TYPE_VALUE.
            items.add(new MediaBrowser.MediaItem(new MediaDescription.Builder().setMediaId(MediaIdHelper.generateChildId("~~listenFavorite~~", "category", ids[i], "")).setTitle(titles[i]).build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }
        // The root list is stored under the module key itself, and completion is reported
        // synchronously.
        data.put("~~listenFavorite~~", items);
        callback.onFinish(true);
    }

    @Override
    public void getData(Context context, String parentId, MediaBrowser.MediaItem mediaItem, Map<String, List<MediaBrowser.MediaItem>> data, PlayList.Callback callback) {
        // Only "category" is handled; any other method leaves data untouched and never invokes the
        // callback.
        String type = MediaIdHelper.getValue(parentId, MediaIdHelper.TYPE_METHOD);
        if ("category".equals(type)) {
            category(context, parentId, data, callback);

        }
    }

    /**
     * Empty: the callback is never invoked, so callers get no play data from this helper.
     */
    @Override
    public synchronized void getPlayData(Context context, String realId, MediaSession.QueueItem queueItem, Map<String, String> data, final PlayList.Callback callback) {}

    /**
     * Returns as soon as the request is started; data and callback are only touched later from the
     * listener.
     */
    private synchronized void category(Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if(favorite == null) {
            favorite = new Favorite(MineApp.user.getUsername(),MineApp.user.getUserId(),MineApp.user.getPassword());
        }
        // True only for "love"; "mark" or any other value fetches history.
        final boolean isLove = TextUtils.equals(LISTEN_FAVORITE, MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE));
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUserId(MineApp.user.getUserId());
        favorite.my(context, "audio", isLove, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String msg) {
                // A nonzero result is a failure, and the returned message becomes the error item's
                // description.
                if(result != 0) {
                    handleError(id, msg, data, callback);
                } else {
                    ArrayList<HashMap<String, String>> datas = favorite.getMyList();
                    String errorText;
                    // Picks the empty-list message matching the requested category.
                    if(isLove) { errorText = "听吧收藏列表为空。"; } else { errorText = "听吧播放历史为空。"; }
                    if(datas == null || datas.isEmpty()) {
                        handleError(id, errorText, data, callback);
                    } else {
                        data.put(id, generateData(datas));
                        callback.onFinish(true);
                    }
                }

            }
        });

    }

    /**
     * The error item reuses the requested id, so it replaces that category's list. It is flagged
     * playable, not browsable, and the callback still gets true.
     */
    private void handleError(String id, String msg, Map<String, List<MediaBrowser.MediaItem>> data, PlayList.Callback callback) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(new MediaDescription.Builder().setMediaId(id).setTitle(MediaIdHelper.ERROR_TITLE).setDescription(msg).build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
        items.add(item);
        data.put(id, items);
        callback.onFinish(true);
    }

    @Override
    public void updateProgress(MediaSession.QueueItem mediaItem, String username, String userId, String password) {}

    // Source keys in the favorite data, index-aligned with MediaIdHelper.keys
    private static final String[] internalKeys = {
            MediaMetadata.METADATA_KEY_GENRE,
            "web",
            "albumName",
            "albumId",
            MediaMetadata.METADATA_KEY_AUTHOR,
            "authorId",
            "fileName",
            "fileId",
            "songSize",
            MediaMetadata.METADATA_KEY_MEDIA_URI,
            "songRate",
            "fileType",
            "requrl",
            "lrcId",
            "count",
            "progress",
            "love",
            "pageId",
            "timestamp",
            "moduleType"
    };

    /**
     * Each entry becomes a browsable item routed to the "~~listen~~" module's "chapter" method,
     * identified by albumId and web and titled by albumName. All raw fields are copied into extras
     * first. Each MediaIdHelper.keys[i] is then written from internalKeys[i], so normalised keys
     * overwrite raw ones with the same name.
     */
    private List<MediaBrowser.MediaItem> generateData(List<HashMap<String, String>> datas) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (HashMap<String, String> map : datas) {
            MediaDescription.Builder builder = new MediaDescription.Builder()
                    .setMediaId(MediaIdHelper.generateChildId("~~listen~~", "chapter", map.get("albumId"), map.get("web"))).setTitle(map.get("albumName"));
            Bundle bundle = new Bundle();
            for (String key : map.keySet()) {
                bundle.putString(key, map.get(key));
            }
            // Bounded by MediaIdHelper.keys but indexing internalKeys, so internalKeys must be at
            // least as long.
            for (int i = 0; i < MediaIdHelper.keys.length; i++) {
                String value = map.get(internalKeys[i]);
                String key = MediaIdHelper.keys[i];
                // A missing or empty field becomes "": an entry without lrcId stores "" under the
                // matching key.
                if(value == null || value.equals("")) {
                    value = "";
                }
                bundle.putString(key, value);
            }
            // Written last, so it overrides any moduleType copied from the source map.
            bundle.putString("moduleType", "~~listen~~");
            builder.setExtras(bundle);
            list.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }
        return list;
    }

    @Override
    public MediaMetadata convertMetadata(Map<String, String> data) {
        return null;
    }
}
