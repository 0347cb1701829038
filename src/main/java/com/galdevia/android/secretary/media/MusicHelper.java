/*
 * Adapts a Music client to a media browser tree. It fetches stations, categories, subcategories,
 * book lists and song lists, turns each result list into MediaBrowser items, and resolves a song
 * id into a playable URL map and metadata. Each browse call reads the method, value and site parts
 * of a media id, sets the site on the one shared Music instance and starts its asynchronous
 * request. Its listener reads the matching result list back from that same instance, stores the
 * items under the media id in the caller's map and reports through PlayList.Callback. Browse
 * failures are stored as a single error item rather than reported as failure. The albumId and
 * albumName fields are cleared at the start of each public entry point, set by chapter and search,
 * and read by generateData when it builds song items.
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
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Music;
import com.galdevia.android.secretary.module.MusicFavorite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one Music client and one lazily created MusicFavorite per instance; the public loaders and
 * the private request methods are synchronized on this helper, while getData, convertMetadata,
 * addPage and the item builders are not.
 */
public class MusicHelper extends DataHelper {
    /**
     * Shared by every request: setWeb is called before each request and the result getters are
     * read back from it in the listener, so the site and the lists belong to whichever request
     * last ran on it.
     */
    private Music music;
    private MusicFavorite favorite;
    /**
     * Parallel to MediaIdHelper.keys. convertMetadata reads keys[i] for each of these 20 indexes,
     * and generateData reads this array for each index of keys. Both arrays must therefore have
     * the same length and order, or an ArrayIndexOutOfBoundsException follows.
     */
    private static final String[] internalKeys = {"webName", "webId", "albumName", "albumId", "authorName",
            "authorId", "songName", "songId", "songSize", "songLink", "rate", "fileType", "requrl", "lrcId", "count", "progress", "tag", "page", "songTime", "moduleType"};
    /**
     * Album context for song items built by generateData: chapter stores the album id and the
     * clicked item's title, search stores the keyword and the title, and every public entry point
     * resets both to empty.
     */
    private String albumId, albumName;

    /**
     * Builds the Music client with the logged-in user's name, id and password, read from
     * MineApp.user at construction time.
     */
    public MusicHelper() {
        music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
    }

    /**
     * Loads the station list for the root node under the module tag key. Each station becomes a
     * browsable item with method category, and its webId is passed both as the child value and as
     * the site argument, which category then reads back through TYPE_VALUE.
     */
    @Override
    public synchronized void getRootData(Context context, final Map<String, List<MediaBrowser.MediaItem>> data,
                                         final PlayList.Callback callback) {
        //重置专辑信息
        albumId = "";
        albumName = "";
        // Guards against a null client before the request; the same check opens each request
        // method below.
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        music.web(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                // A nonzero result is a failure; the error text becomes the root's single error
                // row and the callback still reports true.
                if (result != 0) {
                    handleError("~~music~~", error, data, callback);
                    return;
                }
                List<HashMap<String, String>> stations = music.getWebList();
                // An empty or missing station list is treated as an error row as well, not as an
                // empty folder.
                if (stations == null || stations.isEmpty()) {
                    handleError("~~music~~", "站点列表为空", data, callback);
                    return;
                }
                data.put("~~music~~", generateData(stations, new String[]{"category"}, new String[]{"webId", "webName"}, true));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Dispatches on the method part of the media id after clearing the album context. A method
     * with no case here stores nothing and never calls the callback, so the caller gets no answer
     * for it.
     */
    @Override
    public void getData(Context context, String id, MediaBrowser.MediaItem mediaItem,
                        Map<String, List<MediaBrowser.MediaItem>> data, PlayList.Callback callback) {
        //重置专辑信息
        albumId = "";
        albumName = "";
        switch (MediaIdHelper.getValue(id, MediaIdHelper.TYPE_METHOD)) {
            case "search":
                search(context, id, mediaItem, data, callback);
                break;
            case "category":
                category(context, id, data, callback);
                break;
            case "subcategory":
                subcategory(context, id, mediaItem, data, callback);
                break;
            case "list":
                list(context, id, mediaItem, data, callback);
                break;
            case "chapter":
                chapter(context, id, mediaItem, data, callback);
                break;
            case "author":
                author(context, id, mediaItem, data, callback);
                break;
            case "album":
                album(context, id, mediaItem, data, callback);
                break;
        }
    }

    /**
     * Resolves a queued song into the URL map the player uses. The song id comes from the value
     * part of the media id, the site comes from the id or the item's extras, and Music.play
     * fetches the play data. Unlike browsing, every failure here reports false and leaves urlInfo
     * untouched.
     */
    @Override
    public synchronized void getPlayData(Context context, String id, MediaSession.QueueItem queueItem, final Map<String, String> urlInfo,
                                         final PlayList.Callback callback) {
        //重置专辑信息
        albumId = "";
        albumName = "";
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String songId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        // An id without a value cannot name a song, so the request is not even started.
        if (songId == null || songId.equals("")) {
            callback.onFinish(false);
            return;
        }
        String web = getWeb(id, queueItem);
        if (web == null || web.equals("")) {
            callback.onFinish(false);
            return;
        }
        music.setWeb(web);
        music.play(context, songId, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    callback.onFinish(false);
                    return;
                }
                Map<String, String> songInfo = music.getPlayData();
                if (songInfo == null || songInfo.isEmpty()) {
                    callback.onFinish(false);
                    return;
                }
                //添加额外信息
                Bundle mExtras = queueItem.getDescription().getExtras();
                if (mExtras != null) {
                    for (String key : mExtras.keySet()) {
                        String mValue = mExtras.getString(key);
                        if (mValue != null && !mValue.equals("")) {
                            songInfo.put(key, mValue);
                        }
                    }
                }
                // Cleared and refilled in place so the caller keeps its own map object and no keys
                // from an earlier song remain.
                urlInfo.clear();
                urlInfo.putAll(songInfo);
                callback.onFinish(true);
            }
        });
    }

    /**
     * Builds metadata keyed by the MediaIdHelper.keys names. For index i it takes songInfo under
     * keys[i], falls back to internalKeys[i], and otherwise writes an empty string, so every index
     * gets a value. For example, a map holding only songName yields that name under the keys entry
     * at index 6 and empty strings at the other indexes; a null or empty map returns null.
     */
    @Override
    public MediaMetadata convertMetadata(Map<String, String> songInfo) {
        if (songInfo == null || songInfo.isEmpty()) {
            return null;
        }
        MediaMetadata.Builder mMetadata = new MediaMetadata.Builder();
        for (int i = 0; i < internalKeys.length; i++) {
            String value = songInfo.get(MediaIdHelper.keys[i]);
            if (value == null || value.equals("")) {
                value = songInfo.get(internalKeys[i]);
                if (value == null || value.equals("")) {
                    mMetadata.putString(MediaIdHelper.keys[i], "");
                } else {
                    mMetadata.putString(MediaIdHelper.keys[i], value);
                }
            } else {
                mMetadata.putString(MediaIdHelper.keys[i], value);
            }
        }
        return mMetadata.build();
    }

    /**
     * Saves the item as a favorite with its progress under the given account, not the app user. It
     * returns quietly without a password, or when both username and userId are missing. The item's
     * extras supply site, album, author and lyric values, the title supplies the song name, and
     * the media id's value supplies the song id.
     */
    @Override
    public synchronized void updateProgress(MediaSession.QueueItem item, String username, String userId, String password) {
        if (item == null) {
            return;
        }
        if (password == null || password.equals("")) {
            return;
        }
        if ((username == null || username.equals("")) && (userId == null || userId.equals(""))) {
            return;
        }
        // Created once with the app user's credentials, then overwritten by the parameters on
        // every call, so the parameters decide which account is used.
        if (favorite == null) {
            favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        favorite.setPassword(password);
        favorite.setUsername(username);
        favorite.setUserId(userId);
        // A missing or empty tagId is sent as -1.
        String tag = item.getDescription().getExtras().getString("tagId");
        if (tag == null || tag.equals("")) {
            tag = "-1";
        }
        // The listener ignores the result, so a failed save is neither retried nor reported.
        favorite.addSong(null, item.getDescription().getExtras().getString("webId"), tag,
                item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM),
                item.getDescription().getExtras().getString("albumId"),
                item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR),
                item.getDescription().getExtras().getString("authorId"),
                item.getDescription().getTitle().toString(),
                MediaIdHelper.getValue(item.getDescription().getMediaId(), MediaIdHelper.TYPE_VALUE),
                item.getDescription().getExtras().getString("lrcId"),
                item.getDescription().getExtras().getString("progress"),
                new Module2.ResultListener() {
                    @Override
                    public void onFinish(int result, String error) {
                        //不需要处理结果
                    }
                });
    }

    /**
     * Lists the categories of the station whose webId is the value part of id. Each row is keyed
     * by cateId and titled by cateName, and generateData picks subcategory or list as its method.
     */
    private synchronized void category(Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String webId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        // Setting the site first makes the client query this station; the listener then reads
        // getCategoryList from the same client.
        music.setWeb(webId);
        music.category(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> categories = music.getCategoryList();
                if (categories == null || categories.isEmpty()) {
                    handleError(id, "分类列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(categories, new String[]{"subcategory", "list"}, new String[]{"cateId", "cateName"}, true));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Lists the subcategories of the category in the id's value, with the site taken from the id
     * or else from the clicked item's extras; each child opens as a list.
     */
    private synchronized void subcategory(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String cateId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (cateId == null || cateId.equals("")) {
            handleError(id, "分类id为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        music.subcategory(context, cateId, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> subcategories = music.getSubcategoryList();
                if (subcategories == null || subcategories.isEmpty()) {
                    handleError(id, "子分类列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(subcategories, new String[]{"list"}, new String[]{"cateId", "cateName"}, true));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Fetches one page of books for a category and turns each into a browsable node keyed by
     * bookId.
     */
    private synchronized void list(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String cateId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (cateId == null || cateId.equals("")) {
            handleError(id, "分类id为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        // The id's single page value is sent as the page id or as the page number, depending on
        // which kind the id carries. A slot that does not apply gets an empty string, as do both
        // slots when the id has no page part.
        music.list(context, cateId, MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "", MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : "", new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> list = music.getList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "列表为空", data, callback);
                    return;
                }
                // Books stay browsable and open through chapter with their bookId as the value.
                data.put(id, generateData(list, new String[]{"chapter"}, new String[]{"bookId", "bookName"}, true));
                //加入基础页信息
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Fetches one page of songs of an album. The album id and the clicked item's title are stored
     * before the request so that generateData can stamp them onto songs whose own data lack album
     * fields.
     */
    private synchronized void chapter(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String albumId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (albumId == null || albumId.equals("")) {
            handleError(id, "专辑id为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        this.albumId = albumId;
        // Without a clicked item, the album name falls back to a fixed literal.
        if (mediaItem != null) {
            this.albumName = mediaItem.getDescription().getTitle().toString();
        } else {
            this.albumName = "未知";
        }
        music.chapter(context, albumId, MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "", MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : "", new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> songs = music.getChapterList();
                if (songs == null || songs.isEmpty()) {
                    handleError(id, "歌曲列表为空", data, callback);
                    return;
                }
                // Song rows get method play and are built with parent false, which adds the
                // metadata keys and the album fallbacks in generateData.
                data.put(id, generateData(songs, new String[]{"play"}, new String[]{"songId", "songName"}, false));
                //加入基础页信息
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Searches songs by the keyword in the id's value and reads the results from getChapterList,
     * the list chapter uses. The keyword stands in as the album id and the clicked item's title as
     * the album name, so results carry those when the site returns no album.
     */
    private synchronized void search(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String wd = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (wd == null || wd.equals("")) {
            handleError(id, "搜索关键词为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        this.albumId = wd;
        if (mediaItem != null) {
            this.albumName = mediaItem.getDescription().getTitle().toString();
        } else {
            this.albumName = "未知";
        }
        music.search(context, wd, MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "", MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : "", new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> songs = music.getChapterList();
                if (songs == null || songs.isEmpty()) {
                    handleError(id, "歌曲列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(songs, new String[]{"play"}, new String[]{"songId", "songName"}, false));
                //加入基础页信息
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Lists an author's songs through the same song-list path as chapter. It leaves albumId and
     * albumName at the empty values set by getData, so songs lacking album data get empty album
     * fields.
     */
    private synchronized void author(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String artistId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (artistId == null || artistId.equals("")) {
            handleError(id, "作者id为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        music.author(context, artistId, MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "", MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : "", new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> songs = music.getChapterList();
                if (songs == null || songs.isEmpty()) {
                    handleError(id, "歌曲列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(songs, new String[]{"play"}, new String[]{"songId", "songName"}, false));
                //加入基础页信息
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Lists the songs of an album by the id's value. Unlike chapter, it does not store the album
     * id or name, so generateData fills missing album fields with the empty strings getData set.
     */
    private synchronized void album(Context context, final String id, MediaBrowser.MediaItem mediaItem, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (music == null) {
            music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        String albumId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (albumId == null || albumId.equals("")) {
            handleError(id, "作者id为空。", data, callback);
            return;
        }
        String webId = getWeb(id, mediaItem);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        music.setWeb(webId);
        music.album(context, albumId, MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "", MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : "", new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String error) {
                if (result != 0) {
                    handleError(id, error, data, callback);
                    return;
                }
                List<HashMap<String, String>> songs = music.getChapterList();
                if (songs == null || songs.isEmpty()) {
                    handleError(id, "歌曲列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(songs, new String[]{"play"}, new String[]{"songId", "songName"}, false));
                //加入基础页信息
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * 给列表的第一项加上分页信息
     *
     * @param items 数据
     */
    private void addPage(List<MediaBrowser.MediaItem> items) {
        // Writes page info and the page list into the extras bundle taken from the first item; a
        // null or empty list has nothing to mark.
        if (items == null || items.isEmpty()) {
            return;
        }
        Bundle extras = items.get(0).getDescription().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        //分页信息
        Map<String, String> pi = music.getPageInfo();
        if (pi == null || pi.isEmpty()) {
            extras.putString("pageInfo", "");
        } else {
            String nowPage = pi.get("nowPage");
            if (nowPage == null || nowPage.equals("")) {
                nowPage = "0";
            }
            String totalPage = pi.get("totalPage");
            if (totalPage == null || totalPage.equals("")) {
                totalPage = "0";
            }
            extras.putString("pageInfo", MediaIdHelper.generatePageInfo(nowPage, totalPage));
        }
        //分页列表信息
        List<HashMap<String, String>> pl = music.getPageList();
        if (pl == null || pl.isEmpty()) {
            extras.putStringArray("pageList", new String[0]);
        } else {
            String[] plb = new String[pl.size()];
            for (int i = 0; i < pl.size(); i++) {
                HashMap<String, String> inpl = pl.get(i);
                plb[i] = MediaIdHelper.generatePageInfo(inpl.get("pageName"), inpl.get("pageId"));
            }
            extras.putStringArray("pageList", plb);
        }
    }

    /**
     * 错误处理
     *
     * @param id       id
     * @param error    错误信息
     * @param data     要加入的数据
     * @param callback 回调
     */
    private void handleError(String id, String error, Map<String, List<MediaBrowser.MediaItem>> data,
                             PlayList.Callback callback) {
        // Replaces whatever is stored under id with one row whose media id is the requested id,
        // titled ERROR_TITLE and described by the error text. It then reports true, so the browser
        // shows the error as content instead of a failed load. The row is flagged playable only,
        // so it is not browsable.
        List<MediaBrowser.MediaItem> errorList = new ArrayList<>();
        MediaDescription mediaDescription = new MediaDescription.Builder().setMediaId(id)
                .setTitle(MediaIdHelper.ERROR_TITLE).setDescription(error).build();
        errorList.add(new MediaBrowser.MediaItem(mediaDescription, MediaBrowser.MediaItem.FLAG_PLAYABLE));
        data.put(id, errorList);
        callback.onFinish(true);
    }

    /**
     * 组装子列表数据
     *
     * @param data     数据
     * @param fieldKey 键名
     * @param names    字段名
     * @param parent   是否是父级数据
     * @return 数据
     */
    private List<MediaBrowser.MediaItem> generateData(List<HashMap<String, String>> data, String[] fieldKey,
                                                      String[] names, boolean parent) {
        // Turns each result map into one item, in list order.
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        for (HashMap<String, String> datum : data) {
            // With two method names, index 0 is used when subcate reads as true and index 1
            // otherwise. Boolean.valueOf is true only for "true" in any letter case and false for
            // null, so a category row with subcate "TRUE" becomes a subcategory node and one
            // without subcate becomes a list node. With one name, index 0 is always used.
            int fkey = fieldKey.length == 2 ? (Boolean.valueOf(datum.get("subcate")) ? 0 : 1) : 0;
            // The child media id is built from the module tag, the chosen method, the value under
            // names[0] and the row's webId; names[1] gives the title.
            MediaDescription.Builder mediaDescription = new MediaDescription.Builder()
                    .setMediaId(MediaIdHelper.generateChildId("~~music~~", fieldKey[fkey], datum.get(names[0]), datum.get("webId")))
                    .setTitle(datum.get(names[1]));
            // Parent rows stay browsable, and song rows become playable.
            int flag = MediaBrowser.MediaItem.FLAG_BROWSABLE;
            //额外信息
            Bundle extras = new Bundle();
            // Every raw field of the row is copied into the extras, so later readers of the item's
            // extras, such as getPlayData and updateProgress, see the site's own fields.
            Set<String> keys = datum.keySet();
            for (String k : keys) {
                extras.putString(k, datum.get(k));
            }
            // Written even when the row has no webId, in which case the key holds null.
            extras.putString("webId", datum.get("webId"));
            //播放
            if (!parent) {
                // Song rows also get each internal field copied under its MediaIdHelper.keys name,
                // with missing values written as empty strings. This loop indexes internalKeys by
                // the length of keys, which is why the two arrays must stay parallel.
                for (int i = 0; i < MediaIdHelper.keys.length; i++) {
                    String v = datum.get(internalKeys[i]);
                    if (v == null || v.equals("")) {
                        v = "";
                    }
                    extras.putString(MediaIdHelper.keys[i], v);
                }
                // Album id and album name fall back to the albumId and albumName fields as they
                // stand when this runs inside the result listener.
                if (TextUtils.isEmpty(extras.getString("albumId"))) {
                    extras.putString("albumId", albumId);
                }
                if (TextUtils.isEmpty(extras.getString(MediaMetadata.METADATA_KEY_ALBUM))) {
                    extras.putString(MediaMetadata.METADATA_KEY_ALBUM, albumName);
                }
                flag = MediaBrowser.MediaItem.FLAG_PLAYABLE;
            }
            // Set last, so the module tag overrides any moduleType value copied from the row.
            extras.putString("moduleType", "~~music~~");
            mediaDescription.setExtras(extras);
            items.add(new MediaBrowser.MediaItem(mediaDescription.build(), flag));
        }
        return items;
    }

    /**
     * 获取站点id
     *
     * @return 站点id
     */
    private String getWeb(String mediaId, MediaBrowser.MediaItem mediaItem) {
        // The site part of the media id wins. Only when it is null or empty is the item's webId
        // extra used; with no item or no extras, the null or empty value is returned for the
        // caller to reject.
        String webId = MediaIdHelper.getValue(mediaId, MediaIdHelper.TYPE_WEB);
        if (webId == null || webId.equals("")) {
            if (mediaItem == null || mediaItem.getDescription().getExtras() == null) {
                return webId;
            } else {
                webId = mediaItem.getDescription().getExtras().getString("webId");
            }
        }
        return webId;
    }

    /**
     * 获取站点id
     *
     * @return 站点id
     */
    private String getWeb(String mediaId, MediaSession.QueueItem queueItem) {
        // Same lookup as the MediaItem overload, applied to queue items during playback.
        String webId = MediaIdHelper.getValue(mediaId, MediaIdHelper.TYPE_WEB);
        if (webId == null || webId.equals("")) {
            if (queueItem == null || queueItem.getDescription().getExtras() == null) {
                return webId;
            } else {
                webId = queueItem.getDescription().getExtras().getString("webId");
            }
        }
        return webId;
    }
}
