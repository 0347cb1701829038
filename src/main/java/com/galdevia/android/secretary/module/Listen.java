/*
 * Client for an audio catalog service covering sites, categories, subcategories, album lists,
 * album chapters, author lists, search and playback data. Each public request clears the field it
 * will fill and encodes its parameters from the web, id or keyword set earlier through the
 * setters. It then passes them to getWebData, which prefixes the common parameters, records the
 * lowercased method name and listener, and sends. onFinish maps that name back to the enum, parses
 * the reply into the matching field, and then calls sendMessage. List-type parses also refresh
 * pager and pageInfo, and parsing errors are reported through the inherited errorCode and
 * errorMessage.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.util.Log;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Listen extends Module2 {

    public static final String KEY_NOTIFICATION = "notify";
    public static final String KEY_REQUIRE_URL = "requrl";

    public static final String KEY_WEB_ID = "webId";
    public static final String KEY_WEB_NAME = "webName";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_FILE_ID = "fileId";
    public static final String KEY_FILE_TYPE = "fileType";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_FILE_TIME = "fileTime";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_ALBUM_NAME = "albumName";
    public static final String KEY_EXPIRED = "expired";
    public static final String KEY_LINK = "fileLink";
    public static final String KEY_GLOBAL = "audio";
    public static final String KEY_AUTHOR_ID = "authorId";
    public static final String KEY_AUTHOR_NAME = "authorName";

    /** 分类子目录 */
    public static final String KEY_SUBCATEGORY = "subcate";

    private static final String KEY_PAGE_NOW = "nowPage";
    private static final String KEY_PAGE_TOTAL = "totalPage";
    private static final String KEY_DATA = "data";
    private static final String KEY_UPDATE_TIME = "updateTime";

    private static final String KEY_CREATE_TIME = "createTime";
    private static final String KEY_PLAY_COUNT = "playCount";
    private static final String KEY_INTRO_TEXT = "introText";

    private static final String KEY_CATE_ID = "cateId";
    private static final String KEY_CATE_NAME = "cateName";

    private static final String KEY_FILE_COUNT = "fileCount";
    private static final String KEY_IS_SEARCH = "isSearch";

    private static final String MODULE_NAME = "Audio";

    /**
     * web, id and keyword are set through the setters and read by the next request; id is reused
     * for whichever id that request needs (album, author, category or file).
     */
    private String web;
    private String id;
    private String keyword;
    /**
     * Page links from the last list-type reply; pageInfo holds its current and total page numbers
     * and stays null until the first such parse.
     */
    private ArrayList<HashMap<String, String>> pager;
    private HashMap<String, String> pageInfo;

    /**
     * The lowercased constant names are the method strings sent and received, and onFinish
     * converts them back with valueOf, so the two must stay in step.
     */
    private enum Method {
        CATE, ALBUM, LIST, PLAY, SEARCH, SUBCATE, AUTHOR, WEB
    }


    /**
     * Each list is null until its first request, set to an empty list when a request starts, then
     * replaced by the parsed result.
     */
    private ArrayList<HashMap<String, String>> webList;
    private ArrayList<HashMap<String, String>> chapterList;
    private ArrayList<HashMap<String, String>> categoryList;
    private ArrayList<HashMap<String, String>> subcategoryList;
    private ArrayList<HashMap<String, String>> list;
    private HashMap<String, String> play;

    /**
     * Private defaults; pager starts empty, so isPager is false before any paged reply.
     */
    private Listen() {
        moduleName = MODULE_NAME;
        address = "http://audio.example/";
        web = "";
        id = "";
        keyword = "";
        pager = new ArrayList<>();
        webList = null;
        chapterList = null;
        categoryList = null;
        subcategoryList = null;
        list = null;
    }

    private Listen(Context currentContext, int mediaId) {
        this();
        this.currentContext = currentContext;
        this.mediaId = mediaId;
    }

    /**
     * Stores the credentials in the inherited fields after the defaults are set.
     */
    public Listen(String username, String userId, String password) {
        this();
        this.username = username;
        this.userId = userId;
        this.password = password;
    }

    public Map<String, String> getPageInfo() {
        return pageInfo;
    }

    @Override
    public void onFinish(String method, String result) {
        // The method string is uppercased back to the enum, e.g. "subcate" to SUBCATE; a string
        // that names no constant makes valueOf throw IllegalArgumentException.
        switch (Method.valueOf(method.toUpperCase())) {
            case WEB:
                webList = resolveList(result, method);
                break;
            case ALBUM:
                chapterList = resolveList(result, method);
                break;
            case CATE:
                categoryList = resolveList(result, method);
                break;
            case SUBCATE:
                subcategoryList = resolveList(result, method);
                break;
            // List, search and author replies all share the one list field, so a later reply
            // replaces an earlier one.
            case LIST:
            case SEARCH:
            case AUTHOR:
                list = resolveList(result, method);
                break;
            case PLAY:
                play = resolvePlay(result);
                break;
        }
        // Listeners are notified after the field is set, so getters called inside the callback
        // return the new data.
        sendMessage(method);
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyword(String kw) {
        keyword = kw;
    }

    /**
     * True only when the last parsed list-type reply carried page links.
     */
    public boolean isPager() {
        return pager != null && !pager.isEmpty();
    }

    public ArrayList<HashMap<String, String>> getPager() {
        return pager;
    }
    public ArrayList<HashMap<String, String>> getWebList() {
        return webList;
    }

    public ArrayList<HashMap<String, String>> getChapterList() {
        return chapterList;
    }

    public ArrayList<HashMap<String, String>> getCategoryList() {
        return categoryList;
    }

    public ArrayList<HashMap<String, String>> getSubcategoryList() {
        return subcategoryList;
    }

    public ArrayList<HashMap<String, String>> getList() {
        return list;
    }

    public HashMap<String, String> getPlayData() {
        return play;
    }

    /**
     * Clears web before getWebData reads it, so the site listing request carries an empty web
     * parameter.
     */
    public void web(Context context, ResultListener listener) {
        webList = new ArrayList<>();
        web = "";
        getWebData(context, Method.WEB, "", listener);
    }

    public void album(Context context, String pageId, String page, ResultListener listener) {
        String data;

        list = new ArrayList<>();
        pager = new ArrayList<>();
        // The id is required. An empty encoded result returns before getWebData, so no listener is
        // registered and nothing is sent; page id and page are optional.
        data = encodeParam("albumid", id, false, "张杰id不能为空。");
        if (data == null || data.equals("")) return;
        data += encodeParam("pageid", pageId, true, "页码id不能为空。");
        data += encodeParam("page", page, true, "页码不能为空。");
        getWebData(context, Method.ALBUM, data, listener);
    }

    /**
     * Same parameters as album but keyed authorid; onFinish stores the results in list.
     */
    public void author(Context context, String pageId, String page, ResultListener listener) {
        String data;
        chapterList = new ArrayList<>();
        pager = new ArrayList<>();
        data = encodeParam("authorid", id, false, "张杰id不能为空。");
        if (data == null || data.equals("")) return;
        data += encodeParam("pageid", pageId, true, "页码id不能为空。");
        data += encodeParam("page", page, true, "页码不能为空。");
        getWebData(context, Method.AUTHOR, data, listener);
    }

    /**
     * Builds the body as fixParams, then the web parameter, then the method-specific part. It
     * records the lowercased method name and the listener before sending, so onFinish can route
     * the reply.
     */
    private void getWebData(Context context, Method method, String data, ResultListener listener) {
        currentContext = context;
        this.method = method.name().toLowerCase();
        addListener(this.method, listener);

        data = fixParams() + encodeParam("web", web, true, "站点id为空。") + data;
        if (method.equals(Method.PLAY)) {
            int i = 0;
        }
        Log.i("listen get web method", "method:" + method);
        send(data, false);
    }

    /**
     * Category listing adds no parameters beyond those getWebData prepends.
     */
    public void category(Context context, ResultListener listener) {
        categoryList = new ArrayList<>();
        getWebData(context, Method.CATE, "", listener);
    }

    /**
     * Requires a category id in id, sent as cateid; without it no request is made.
     */
    public void subcategory(Context context, ResultListener listener) {
        String data;
        subcategoryList = new ArrayList<>();
        data = encodeParam("cateid", id, false, "分类id不能为空。");
        if (data == null || data.equals("")) return;
        getWebData(context, Method.SUBCATE, data, listener);
    }

    /**
     * Needs a category id in id; like album, it clears list and pager before sending so stale
     * pages are not shown with the new list.
     */
    public void list(Context context, String pageId, String page, ResultListener listener) {
        String data;

        list = new ArrayList<>();
        pager = new ArrayList<>();
        data = encodeParam("cateid", id, false, "分类id不能为空 。");
        if (data == null || data.equals("")) return;
        data += encodeParam("pageid", pageId, true, "页码id不能为空。");
        data += encodeParam("page", page, true, "页码不能为空。");
        getWebData(context, Method.LIST, data, listener);
    }

    /**
     * Requires keyword and sends the page as pageid. The pager is not cleared here, so until the
     * reply is parsed it still holds the previous one.
     */
    public void search(Context context, String page, ResultListener listener) {
        String data;

        list = new ArrayList<>();
        data = encodeParam("kw", keyword, false, "搜索关键词不能为空。");
        if (data == null || data.equals("")) return;
        data += encodeParam("pageid", page, true, "");
        getWebData(context, Method.SEARCH, data, listener);
    }

    /**
     * Needs the file id in id; the parsed result replaces the empty map set here.
     */
    public void play(Context context, ResultListener listener) {
        String data;

        play = new HashMap<>();
        data = encodeParam("fileid", id, false, "文件id不能为空。");
        if (data == null || data.equals("")) return;
        getWebData(context, Method.PLAY, data, listener);
    }

    /**
     * A non-zero errorCode after resolveErrorCode returns an empty list. Unparseable JSON or a
     * missing list array sets errorCode 1 and also returns an empty list.
     */
    private ArrayList<HashMap<String, String>> resolveList(String result, String method) {
        JSONObject jsonObject;
        JSONArray array;
        ArrayList<HashMap<String, String>> reArray;
        HashMap<String, String> map;

        resolveErrorCode(result);
        if (errorCode != 0) return new ArrayList<>();
        reArray = new ArrayList<>();

        jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return reArray;
        }
        array = JSONUtils.resolveJSONArray(jsonObject, "list");
        if (array == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return reArray;
        }

        // Key-to-field table handed to JSONUtils.resolveList, chosen per method.
        map = new HashMap<>();
        switch (Method.valueOf(method.toUpperCase())) {
            case WEB:
                map.put(KEY_WEB_NAME, KEY_NAME);
                map.put(KEY_WEB_ID, KEY_VALUE);
                map.put(KEY_IS_SEARCH, KEY_IS_SEARCH);
                break;
            case ALBUM:
                map.put(KEY_FILE_NAME, KEY_NAME);
                map.put(KEY_WEB_NAME, KEY_WEB_NAME);
                map.put(KEY_WEB_ID, KEY_WEB_ID);
                map.put(KEY_FILE_TYPE, KEY_FILE_TYPE);
                map.put(KEY_FILE_ID, KEY_VALUE);
                map.put(KEY_FILE_TIME, KEY_FILE_TIME);
                map.put(KEY_LINK, KEY_LINK);
                map.put(KEY_REQUIRE_URL, KEY_REQUIRE_URL);
                map.put(KEY_ALBUM_ID, KEY_ALBUM_ID);
                map.put(KEY_ALBUM_NAME, KEY_ALBUM_NAME);
                map.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
                map.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
                map.put(KEY_CREATE_TIME, KEY_CREATE_TIME);
                map.put(KEY_PLAY_COUNT, KEY_PLAY_COUNT);
                // These two puts replace the earlier entries for KEY_FILE_NAME and KEY_FILE_ID,
                // since a HashMap keeps one value per key, so the final table maps both keys to
                // themselves.
                map.put(KEY_FILE_NAME, KEY_FILE_NAME);
                map.put(KEY_FILE_ID,KEY_FILE_ID);
                break;
            case CATE:
                map.put(KEY_CATE_NAME, KEY_NAME);
                map.put(KEY_CATE_ID, KEY_VALUE);
                map.put(KEY_SUBCATEGORY, KEY_SUBCATEGORY);
                map.put(KEY_WEB_NAME, KEY_WEB_NAME);
                map.put(KEY_WEB_ID, KEY_WEB_ID);
                break;
            case SUBCATE:
                map.put(KEY_CATE_NAME, KEY_NAME);
                map.put(KEY_CATE_ID, KEY_VALUE);
                map.put(KEY_WEB_NAME, KEY_WEB_NAME);
                map.put(KEY_WEB_ID, KEY_WEB_ID);
                break;
            case LIST:
            case AUTHOR:
            case SEARCH:
                map.put(KEY_ALBUM_NAME, KEY_NAME);
                map.put(KEY_ALBUM_ID, KEY_VALUE);
                map.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
                map.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
                map.put(KEY_FILE_COUNT, KEY_FILE_COUNT);
                map.put(KEY_PLAY_COUNT, KEY_PLAY_COUNT);
                map.put(KEY_CREATE_TIME, KEY_CREATE_TIME);
                map.put(KEY_UPDATE_TIME, KEY_UPDATE_TIME);
                map.put(KEY_INTRO_TEXT, KEY_INTRO_TEXT);
                map.put(KEY_WEB_NAME, KEY_WEB_NAME);
                map.put(KEY_WEB_ID, KEY_WEB_ID);
                break;
            // PLAY has no table here and yields null; onFinish sends PLAY replies to resolvePlay
            // instead.
            default:
                return null;
        }
        reArray = JSONUtils.resolveList(array, map);
        // The pager is refreshed only after a successful parse; the error paths above leave pager
        // and pageInfo as they were.
        resolvePager(jsonObject);
        return reArray;
    }

    /**
     * Unlike resolveList, failures return null, so getPlayData gives null rather than the empty
     * map play set. Each listed key, including time, is looked up by the same name in the data
     * object.
     */
    private HashMap<String, String> resolvePlay(String result) {
        String[] keys = {KEY_WEB_NAME, KEY_FILE_NAME, KEY_LINK, KEY_WEB_ID, KEY_FILE_ID,
                KEY_FILE_TYPE, KEY_FILE_TIME, KEY_ALBUM_ID, KEY_ALBUM_NAME, KEY_AUTHOR_ID,
                KEY_AUTHOR_NAME, KEY_REQUIRE_URL, KEY_CREATE_TIME, KEY_PLAY_COUNT, KEY_EXPIRED, "time"};
        JSONObject jsonObject;
        HashMap<String, String> map;

        map = new HashMap<>();
        resolveErrorCode(result);
        if (errorCode != 0) return null;

        jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return null;
        }
        jsonObject = JSONUtils.resolveJSONObject(jsonObject, KEY_DATA);
        if (jsonObject == null) {
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return null;
        }
        for (String key : keys) {
            map.put(key, JSONUtils.resolveString(jsonObject, key));
        }
        return map;
    }

    /**
     * Rebuilds pager and pageInfo from scratch. With no pager array the pager stays empty and
     * isPager turns false; with no pageInfo object the map stays empty.
     */
    private void resolvePager(JSONObject jsonObject) {
        JSONArray array;
        HashMap<String, String> map;

        pager = new ArrayList<>();
        pageInfo = new HashMap<>();
        array = JSONUtils.resolveJSONArray(jsonObject, "pager");
        if (array != null) {
            map = new HashMap<>();
            map.put("pageName", KEY_NAME);
            map.put("pageId", KEY_VALUE);
            pager = JSONUtils.resolveList(array, map);
        }
        // pageInfo is read from the same top-level reply object as the pager array.
        jsonObject = JSONUtils.resolveJSONObject(jsonObject, "pageInfo");
        if (jsonObject != null) {
            pageInfo.put(KEY_PAGE_NOW, JSONUtils.resolveString(jsonObject, KEY_PAGE_NOW));
            pageInfo.put(KEY_PAGE_TOTAL, JSONUtils.resolveString(jsonObject, KEY_PAGE_TOTAL));
        }
    }
}
