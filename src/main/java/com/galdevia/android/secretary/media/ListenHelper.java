/*
 * Serves the "~~listen~~" audio source to a media browser. It turns site, category, subcategory,
 * list, album, author and search results from one shared Listen client into MediaBrowser items,
 * resolves a queue item into playback data and metadata, and reports listening progress through
 * Favorite. getRootData fills the site list, and getData then routes each child id by its method
 * part to one private loader. Each loader reads the value and site from the id (or from the parent
 * item's extras), configures the shared listen object, starts its request, and in the callback
 * reads listen's result, converts it with generateData, stores it in data under the id and calls
 * callback.onFinish. Request errors and empty results become a single error row through
 * handleError, and paged results get page details on their first item through addPage.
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
import com.galdevia.android.secretary.module.Listen;
import com.galdevia.android.secretary.module.Module2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListenHelper extends DataHelper {

    /**
     * Shared client for every request. Each loader sets its site and id on it just before calling
     * it, and the callbacks read their results back from it. If it is null, it is rebuilt from
     * MineApp.user's credentials.
     */
    private Listen listen;
    /**
     * Created on the first updateProgress call that passes the credential checks, then reused with
     * fresh credentials on each later call.
     */
    private Favorite favorite;

    /**
     * Page value of the last chapter/album request; generateData copies it into playable items
     * that carry no "page" of their own.
     */
    private String pageValue;

    /**
     * Paired by position with MediaIdHelper.keys: entry i here is the server field name whose
     * value goes under MediaIdHelper.keys[i]. convertMetadata walks this array's length and
     * generateData walks the other array's length, so both arrays must have the same size.
     */
    private static final String[] internalKeys = new String[]{
            "webName", "webId", "albumName", "albumId",
            "authorName", "authorId", "fileName", "fileId",
            "songSize", "fileLink", "songRate", "fileType", "requrl", "lrcId", "count", "progress", "tag", "page" , "fileTime", "moduleType"};

    /**
     * Reads MineApp.user at construction, so a user must already be set when this helper is built.
     */
    public ListenHelper() {
        listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

    }

    @Override
    public synchronized void getRootData(final Context context, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        // The result arrives in the listener, so data and callback are filled only when the
        // request finishes, not when this method returns.
        listen.web(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError("~~listen~~", errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> webList = listen.getWebList();
                if (webList == null || webList.isEmpty()) {
                    handleError("~~listen~~", "站点列表为空", data, callback);
                    return;
                }
                // Each site becomes a browsable item whose child id points to the "category"
                // method, with the entry's "value" as the id value and its "name" as the title.
                data.put("~~listen~~", generateData(webList, new String[] {"category"}, new String[] {"value", "name"} , true));
                callback.onFinish(true);
            }
        });
    }

    @Override
    public void getData(final Context context, final String id, final MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // The method part of the id picks the loader. A value matching none of the cases leaves
        // data unchanged and never calls the callback.
        String value = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_METHOD);
        switch (value) {
            case "category":
                category(context, id, data, callback);
                break;
            case "subcategory":
                subcategory(context, id, item, data, callback);
                break;
            case "list":
                list(context, id, item, data, callback);
                break;
            case "chapter":
                chapter(context, id, item, data, callback);
                break;
            // Album ids load the same chapter list as "chapter" ids.
            case "album":
                chapter(context, id, item, data, callback);
                break;
            case "author":
                author(context, id, item, data, callback);
                break;
            case "search":
                search(context, id, item, data, callback);
                break;
        }
    }

    @Override
    public synchronized void getPlayData(final Context context, final String id, final MediaSession.QueueItem item, final Map<String, String> result, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        // The id's value part is the id of the item to play. Without it, or without a site, the
        // callback reports failure and nothing is requested.
        String listId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (listId == null || listId.equals("")) {
            callback.onFinish(false);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            callback.onFinish(false);
            return;
        }
        // The site and id must be set on the shared client before play, because play reads them
        // from it.
        listen.setWeb(web);
        listen.setId(listId);
        listen.play(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    callback.onFinish(false);
                    return;
                }
                Map<String, String> mData = listen.getPlayData();
                if (mData == null || mData.isEmpty()) {
                    callback.onFinish(false);
                    return;
                }

                // Overlays the queue item's own extras on the server's play data. Only non-empty
                // string extras are copied, and they replace server values under the same key. For
                // example, a "progress" extra of "120" wins over the server's "progress".
                Bundle bundle = item.getDescription().getExtras();
                if (bundle != null) {
                    Set<String> keys = bundle.keySet();

                    for (String key : keys) {
                        String value = bundle.getString(key);
                        if (value != null && !value.equals("")) {
                            mData.put(key, value);
                        }
                    }
                }
                // result is cleared only after a successful play, so a failed request leaves the
                // caller's previous map untouched.
                result.clear();
                result.putAll(mData);
                callback.onFinish(true);
            }
        });
    }

    /**
     * Builds metadata by position over the paired key arrays. Returns null for a null or empty
     * source, so callers must handle that case.
     */
    @Override
    public MediaMetadata convertMetadata(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        String value;
        int i;
        // For each slot, the value under the public metadata key wins. Otherwise the internal
        // server field is used, and if neither is present the slot is "". For example, a source
        // holding only "fileName"="Ep1" puts "Ep1" under the MediaIdHelper key at that position.
        for (i = 0; i < internalKeys.length; i++) {
            value = source.get(MediaIdHelper.keys[i]);
            if (value != null && !value.equals("")) {
                builder.putString(MediaIdHelper.keys[i], value);
            } else {
                value = source.get(internalKeys[i]);
                if (value != null && !value.equals("")) {
                    builder.putString(MediaIdHelper.keys[i], value);
                } else {
                    builder.putString(MediaIdHelper.keys[i], "");
                }
            }
        }
        // "expired" is copied as it is, even when absent or empty, unlike the keys above.
        builder.putString("expired", source.get("expired"));
        return builder.build();
    }

    @Override
    public synchronized void updateProgress(MediaSession.QueueItem current, String username, String id, String password) {
        if (current == null) {
            return;
        }
        if (password == null || password.equals("")) {
            return;
        }
        if ((username == null || username.equals("")) && (id == null || id.equals(""))) {
            return;
        }
        if (favorite==null) {
            favorite = new Favorite(username, id, password);
        }
        // The credentials are refreshed on every call, so a reused Favorite always sends the
        // latest ones rather than those it was built with.
        favorite.setPassword(password);
        favorite.setUsername(username);
        favorite.setUserId(id);
        favorite.add(null, "audio",
                current.getDescription().getExtras().getString("webId"),
                current.getDescription().getExtras().getString("android.media.metadata.ALBUM"),
                current.getDescription().getExtras().getString("albumId"),
                current.getDescription().getExtras().getString("page"),
                current.getDescription().getExtras().getString("android.media.metadata.TITLE"),
                current.getDescription().getExtras().getString("songId"),
                current.getDescription().getExtras().getString("progress"),
                Boolean.valueOf(current.getDescription().getExtras().getString("tag")),
                new Module2.ResultListener() {
                    // The outcome of the save is ignored, so a failed update is not reported or
                    // retried.
                    @Override
                    public void onFinish(int errCode, String errText) {

                    }
                });

    }

    /**
     * Loads the categories of one site. Here the id's value part is the site id itself, so no
     * getWeb lookup is needed.
     */
    private synchronized void category(final Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {

        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String webId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (webId == null || webId.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        listen.setWeb(webId);
        listen.category(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> categoryList = listen.getCategoryList();
                if (categoryList == null || categoryList.isEmpty()) {
                    handleError(id, "分类列表为空", data, callback);
                    return;
                }
                // Two targets are offered here: an entry whose "subcate" field is "true" becomes a
                // "subcategory" child id, and any other entry becomes a "list" child id.
                data.put(id, generateData(categoryList, new String[] {"subcategory", "list"}, new String[] {"value", "name"} , true));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Loads the subcategories under one category. The category id comes from the id, and the site
     * comes from the id or the parent item.
     */
    private synchronized void subcategory(final Context context, final String id, final MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String subcategoryId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (subcategoryId == null || subcategoryId.equals("")) {
            handleError(id, "分类id为空。", data, callback);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        listen.setWeb(web);
        listen.setId(subcategoryId);
        listen.subcategory(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> subcategoryList = listen.getSubcategoryList();
                if (subcategoryList == null || subcategoryList.isEmpty()) {
                    handleError(id, "子分类列表为空", data, callback);
                    return;
                }
                // Every subcategory entry leads to a "list" child; with a single target, "subcate"
                // is not consulted.
                data.put(id, generateData(subcategoryList, new String[] {"list"}, new String[] {"value", "name"} , true));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Loads one page of a list. Entries lead to "chapter" children, and page details are attached
     * to the first item.
     */
    private synchronized void list(final Context context, final String id, MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String listId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (listId == null || listId.equals("")) {
            handleError(id, "分类id为空。", data, callback);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        listen.setWeb(web);
        listen.setId(listId);
        // The id carries at most one kind of page value. getPageValue is passed as the page-id
        // argument when the id has a page id, and as the page-number argument when it has a page
        // number. The slot that does not apply gets "".
        listen.list(context, (MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "") , (MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : ""), new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> list = listen.getList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "列表为空", data, callback);
                    return;
                }
                data.put(id, generateData(list, new String[] {"chapter"}, new String[] {"value", "name"} , true));
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Loads the playable chapters of an album (also used for "album" ids). Each item's id uses
     * fileId as its value and fileName as its title.
     */
    private synchronized void chapter(final Context context, final String id, final MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String albumId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (albumId == null || albumId.equals("")) {
            handleError(id, "专辑id为空。", data, callback);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        // Stored before the request so that generateData, which runs in the callback, can stamp
        // each chapter with the page it was loaded from.
        pageValue = (MediaIdHelper.hasPageId(id) || MediaIdHelper.hasPageNumber(id)) ? MediaIdHelper.getPageValue(id) : "";
        listen.setWeb(web);
        listen.setId(albumId);
        listen.album(context, (MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "") , (MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : ""), new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> list = listen.getChapterList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "节目列表为空", data, callback);
                    return;
                }
                // showOther is false, so each chapter is playable and carries the paired metadata
                // keys plus a "page" value.
                data.put(id, generateData(list, new String[] {"play"}, new String[] {"fileId", "fileName"} , false));
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Loads one page of an author's entries and turns them into items whose child ids point to the
     * "chapter" method.
     */
    private synchronized void author(final Context context, final String id, final MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String authorId = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (authorId == null || authorId.equals("")) {
            handleError(id, "作者id为空。", data, callback);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        listen.setWeb(web);
        listen.setId(authorId);
        listen.author(context, (MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "") , (MediaIdHelper.hasPageNumber(id) ? MediaIdHelper.getPageValue(id) : ""), new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> list = listen.getList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "歌曲列表为空", data, callback);
                    return;
                }
                // Unlike list and search, these items use showOther false, so they carry the
                // metadata keys and are flagged playable rather than browsable.
                data.put(id, generateData(list, new String[] {"chapter"}, new String[] {"value", "name"} , false));
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Attaches paging data to the extras of the first item only. "pageInfo" holds the server's
     * current and total page whenever the server returned any page info. "pageList" holds one
     * generatePageInfo entry per pager entry (name, value), or an empty array.
     */
    private void addPage(List<MediaBrowser.MediaItem> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        Bundle bundle = values.get(0).getDescription().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Page details come from the shared client, so addPage must run in the same callback that
        // produced the list, before another request changes the client.
        Map<String, String> map = listen.getPageInfo();
        if (map != null && !map.isEmpty()) {
            bundle.putString("pageInfo", MediaIdHelper.generatePageInfo(map.get("nowPage"), map.get("totalPage")));
        } else {
            bundle.putString("pageInfo", "");
        }
        List<HashMap<String, String>> pagerList = listen.getPager();
        if (pagerList != null && !pagerList.isEmpty()) {
            // Each pager entry is formatted as (name, value). For example, [{name:"2",
            // value:"p2"}] gives one entry, generatePageInfo("2", "p2"). The argument order
            // differs from pageInfo's (nowPage, totalPage).
            String[] value = new String[pagerList.size()];
            HashMap<String, String> pageMap;
            for (int i = 0; i < pagerList.size(); i++) {
                pageMap = pagerList.get(i);
                value[i] = MediaIdHelper.generatePageInfo(pageMap.get("name"), pageMap.get("value"));
            }
            bundle.putStringArray("pageList", value);
        } else {
            bundle.putStringArray("pageList", new String[0]);
        }
    }

    /**
     * Replaces whatever was stored under id with one playable row titled ERROR_TITLE that shows
     * errText. The callback still reports true, so the browser shows this row instead of treating
     * the load as failed.
     */
    private void handleError(String id, String errText, Map<String, List<MediaBrowser.MediaItem>> data, PlayList.Callback callback) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        MediaDescription description = new MediaDescription.Builder().setMediaId(id).setTitle(MediaIdHelper.ERROR_TITLE).setDescription(errText).build();
        list.add(new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
        data.put(id, list);
        callback.onFinish(true);
    }

    /**
     * Searches one site for the keyword taken from the id's value part. Only a page id is passed
     * on; a page number in the id is not used.
     */
    private synchronized void search(final Context context, final String id, final MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        if (listen == null) {
            listen = new Listen(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        }
        String keyWord = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (keyWord == null || keyWord.equals("")) {
            handleError(id, "搜索关键词为空。", data, callback);
            return;
        }
        String web = getWeb(id, item);
        if (web == null || web.equals("")) {
            handleError(id, "站点id为空", data, callback);
            return;
        }
        listen.setWeb(web);
        listen.setKeyword(keyWord);
        listen.search(context, (MediaIdHelper.hasPageId(id) ? MediaIdHelper.getPageValue(id) : "") , new Module2.ResultListener() {
            @Override
            public void onFinish(int errCode, String errText) {
                if (errCode != 0) {
                    handleError(id, errText, data, callback);
                    return;
                }
                List<HashMap<String, String>> list = listen.getList();
                if (list == null || list.isEmpty()) {
                    handleError(id, "列表为空", data, callback);
                    return;
                }
                // Search results are browsable items that lead to "chapter" children, and page
                // details go on the first item.
                data.put(id, generateData(list, new String[] {"chapter"}, new String[] {"value", "name"}, true));
                addPage(data.get(id));
                callback.onFinish(true);
            }
        });
    }

    /**
     * Converts server entries into media items in list order. ids holds one or two target method
     * names, names[0] is the field used as the child id's value, and names[1] is the field used as
     * the title. showOther chooses browsable items without metadata keys (true) or playable items
     * with them (false).
     */
    private List<MediaBrowser.MediaItem> generateData(List<HashMap<String, String>> list, String[] ids, String[] names, boolean showOther) {
        List<MediaBrowser.MediaItem> results = new ArrayList<>();
        int index = 0;
        String value;
        MediaDescription.Builder builder;
        Bundle bundle;
        for (HashMap<String, String> map : list) {
            // with two target types, entries flagged "subcate" use the first one
            index = ids.length == 2 ? (Boolean.valueOf(map.get("subcate")) ? 0 : 1) : 0;
            // The child id combines the module tag, the chosen target method, the entry's id value
            // and its "webId". Children can therefore find their site from the id, and getWeb
            // falls back to extras only when that part is empty.
            builder = new MediaDescription.Builder()
                    .setMediaId(MediaIdHelper.generateChildId("~~listen~~", ids[index] , map.get(names[0]), map.get("webId")))
                    .setTitle(map.get(names[1]));

            // All of the entry's raw fields are copied into the extras, so later steps such as
            // getWeb and getPlayData can read them from the item.
            bundle = new Bundle();
            Set<String> keys = map.keySet();
            for (String key : keys) {
                bundle.putString(key, map.get(key));
            }

            // This also puts a "webId" key in the extras when the entry has none, in which case
            // its value is null.
            bundle.putString("webId", map.get("webId"));

            // Playable items also get each server field under its paired metadata key, with "" for
            // missing or empty values, so convertMetadata and updateProgress find every slot
            // filled.
            if (!showOther) {
                for (int i = 0; i < MediaIdHelper.keys.length; i++) {
                    value = map.get(internalKeys[i]);
                    bundle.putString(MediaIdHelper.keys[i], (value == null || value.equals("") ? "" : value));
                }
                // The stored pageValue is used only when the entry brought no page of its own. For
                // example, a chapter with no "page" loaded with pageValue "3" gets "3".
                if (TextUtils.isEmpty(bundle.getString("page")) && !TextUtils.isEmpty(pageValue)) {
                    bundle.putString("page", pageValue);
                }
            }

            // Tags every item with its module, overriding any "moduleType" field the server sent.
            bundle.putString("moduleType", "~~listen~~");

            builder.setExtras(bundle);

            results.add(new MediaBrowser.MediaItem(builder.build(), showOther ? MediaBrowser.MediaItem.FLAG_BROWSABLE
                    : MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        return results;
    }

    /**
     * The site comes from the id's site part first. If that is empty, it falls back to the parent
     * item's "value" extra, and it returns null when neither is available.
     */
    private String getWeb(String id, MediaBrowser.MediaItem item) {
        String web = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_WEB);
        if (web == null || web.equals("")) {
            if (item != null && item.getDescription().getExtras() != null) {
                web = item.getDescription().getExtras().getString("value");
            }
        }
        return web;
    }

    /**
     * Same lookup as above, for a queue item; getPlayData uses this one.
     */
    private String getWeb(String id, MediaSession.QueueItem item) {
        String web = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_WEB);
        if (web == null || web.equals("")) {
            if (item != null && item.getDescription().getExtras() != null) {
                web = item.getDescription().getExtras().getString("value");
            }
        }
        return web;
    }
}
