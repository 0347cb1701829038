/*
 * Client for a remote music catalogue service. Each public request method resets the field that
 * will hold its answer, records the method name, registers the listener under that name, and
 * builds a query from the base parameters plus the site id given to setWeb and its own arguments.
 * If a required parameter comes back empty from encodeParam, nothing is sent and sendMessage fires
 * at once. Otherwise the response reaches onFinish, which dispatches on the method name, parses
 * the JSON into lists of string maps and then calls sendMessage. Callers read the results through
 * the getters, and list-type responses also refresh the shared paging data.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐
 */
public class Music extends Module2{
    /**
     * Assigned to the inherited moduleName by every constructor, since the public ones chain to
     * the no-argument one.
     */
    private static final String MODULE_NAME = "Music2";

    /**遍历返回的总页码和当前页码**/
    public static final String KEY_PAGE_TOTAL = "totalPage";
    public static final String KEY_PAGE_NOW = "nowPage";
    /**权限返回的网站名称**/
    public static final String KEY_WEB_NAME = "webName";
    /**遍历/权限返回的网站id**/
    public static final String KEY_WEB_ID = "webId";
    /**栏目返回的栏目名称**/
    public static final String KEY_CATEGORY_NAME = "cateName";
    /**栏目返回的栏目id**/
    public static final String KEY_CATEGORY_ID = "cateId";
    /**栏目返回的二级栏目标记**/
    public static final String KEY_SUBCATEGORY = "subcate";
    /**歌手返回的id**/
    public static final String KEY_AUTHOR_ID = "authorId";
    /**歌手返回的名称**/
    public static final String KEY_AUTHOR_NAME = "authorName";
    /**专辑返回id**/
    public static final String KEY_ALBUM_ID = "albumId";
    /**专辑返回名称**/
    public static final String KEY_ALBUM_NAME = "albumName";
    /**歌曲返回歌曲id**/
    public static final String KEY_SONG_ID = "songId";
    /**歌曲返回歌曲名称**/
    public static final String KEY_SONG_NAME = "songName";
    /**歌曲返回歌词id**/
    public static final String KEY_LYRICS_ID = "lrcId";
    /**歌曲返回归属书id**/
    public static final String KEY_BOOK_ID = "bookId";
    /**歌曲返回归属书名称**/
    public static final String KEY_BOOK_NAME = "bookName";
    /**分页返回分页id**/
    public static final String KEY_PAGE_ID = "pageId";
    /**分页返回分页名称**/
    public static final String KEY_PAGE_NAME = "pageName";
    /**播放返回歌曲大小**/
    public static final String KEY_SONG_SIZE = "songSize";
    /**播放返回歌曲链接**/
    public static final String KEY_SONG_LINK = "songLink";
    /**播放返回请求播放的连接**/
    public static final String KEY_REQUIRE_URL = "requrl";
    /**品质返回品质的数量**/
    public static final String KEY_COUNT = "count";
    /**品质返回对应品质**/
    public static final String KEY_RATE = "rate";

    /**
     * Object in a list response that carries the current and total page numbers read by
     * resolvePager.
     */
    private static final String PAGE_INFO = "pageInfo";
    /**
     * Query parameter name under which every request except web() sends the current site id.
     */
    private static final String PARAM_WEB = "web";

    /**
     * Field names inside response JSON: pager and list are arrays, data is an object, and quality
     * is an array nested inside each list item.
     */
    private final String PAGER = "pager";
    private final String DATA = "data";
    private final String LIST = "list";
    private final String LYRICS_ID = "lrcId";
    private final String LYRICS = "lrc";
    private final String QUALITY = "quality";

    /**
     * Request names. Each is stored in method, passed to addListener and matched again in onFinish
     * to pick the parser, so all three uses must agree.
     */
    private final String METHOD_WEB = "web";
    private final String METHOD_CATEGORY = "cate";
    private final String METHOD_SUBCATEGORY = "subcate";
    private final String METHOD_LIST = "list";
    private final String METHOD_CHAPTER = "chapter";
    private final String METHOD_PLAY = "play";
    private final String METHOD_AUTHOR = "author";
    private final String METHOD_ALBUM = "album";
    private final String METHOD_LYRICS = "lrc";
    private final String METHOD_SEARCH = "search";

    /**网站权限返回的本人具有权限的网站**/
    private String web = "";
    /**歌词**/
    private String lyrics = "";

    /**网站权限**/
    private ArrayList<HashMap<String, String>> webList = null;
    /**分页信息**/
    private ArrayList<HashMap<String, String>> pageList = null;
    /**分页附带信息**/
    private HashMap<String, String> pageInfo;
    /**栏目消息**/
    private ArrayList<HashMap<String, String>> categoryList = null;
    /**二级栏目消息**/
    private ArrayList<HashMap<String, String>> subcategoryList = null;
    /**歌曲列表**/
    private ArrayList<HashMap<String, String>> chapterList = null;
    /**专辑列表**/
    private ArrayList<HashMap<String, String>> musicList = null;
    /**音乐播放数据**/
    private HashMap<String, String> play = null;

    /**
     * Shared setup for the other constructors: sets the module name and the service address, but
     * no credentials and no context.
     */
    private Music(){
        moduleName = MODULE_NAME;
        address = "http://api.service.example/";//外网服务器地址
    }

    /**
     * Adds the caller's context and a media id on top of the shared setup.
     */
    private Music(Context context, int mediaId){
        this();
        currentContext = context;
        this.mediaId = mediaId;
    }

    /**
     * Stores the account credentials in inherited fields. The site id used by most requests is set
     * separately through setWeb.
     */
    public Music(String username, String userId, String password){
        this();
        this.username = username;
        this.userId = userId;
        this.password = password;
    }

    /**
     * Receives the request name and the raw response text. Each case fills a container that pairs
     * every wanted field name with itself and hands it to resolveByHash. The four song-list
     * requests share resolveChapter and chapterList, so the one that finished last owns that list.
     * sendMessage runs after the switch for every name, including names no case matches and
     * responses that failed to parse, when the target field is left empty or null.
     */
    @Override
    public void onFinish(String method, String result){
        HashMap<String, String> container = new HashMap<String, String>();
        switch(method){
            case METHOD_WEB:
                container.put(KEY_WEB_NAME, KEY_WEB_NAME);
                container.put(KEY_WEB_ID, KEY_WEB_ID);
                webList = resolveByHash(container, result);
                break;
            case METHOD_CATEGORY:
                container.put(KEY_CATEGORY_NAME, KEY_CATEGORY_NAME);
                container.put(KEY_CATEGORY_ID, KEY_CATEGORY_ID);
                container.put(KEY_SUBCATEGORY, KEY_SUBCATEGORY);
                container.put(KEY_WEB_NAME, KEY_WEB_NAME);
                container.put(KEY_WEB_ID, KEY_WEB_ID);
                categoryList = resolveByHash(container, result);
                break;
            case METHOD_SUBCATEGORY:
                container.put(KEY_CATEGORY_NAME, KEY_CATEGORY_NAME);
                container.put(KEY_CATEGORY_ID, KEY_CATEGORY_ID);
                container.put(KEY_WEB_NAME, KEY_WEB_NAME);
                container.put(KEY_WEB_ID, KEY_WEB_ID);
                subcategoryList = resolveByHash(container, result);
                break;
            case METHOD_LIST:
                container.put(KEY_BOOK_NAME, KEY_BOOK_NAME);
                container.put(KEY_BOOK_ID, KEY_BOOK_ID);
                container.put(KEY_WEB_NAME, KEY_WEB_NAME);
                container.put(KEY_WEB_ID, KEY_WEB_ID);
                musicList = resolveByHash(container, result);
                break;
            case METHOD_CHAPTER:
            case METHOD_SEARCH:
            case METHOD_AUTHOR:
            case METHOD_ALBUM:
                // Parses the response held in the inherited result field rather than this method's
                // result argument.
                resolveChapter();
                break;
            case METHOD_PLAY:
                // Replaced with null, not an empty map, when the response carries an error or has
                // no data object.
                play = resolvePlay(result);
                break;
            case METHOD_LYRICS:
                resolveLyrics(result);
                break;
        }
        sendMessage(method);
    }

    /**
     * 请求获取本人具有访问权限的网站
     */
    public void web(Context context, ResultListener resultListener){
        // Cleared before sending, so getWebList returns an empty list while the request is pending
        // and after a failed parse.
        webList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_WEB;
        addListener(method, resultListener);
        // The only request sent with just the base parameters and no site parameter.
        send(fixParams(), false);
    }

    /**
     * 请求获取具有访问权限的网站栏目
     */
    public void category(Context context, ResultListener resultListener){
        categoryList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_CATEGORY;
        addListener(method, resultListener);
        String param = fixParams();
        // An empty return means the site id did not pass encodeParam. The request is then dropped
        // and sendMessage fires without a network call, which leaves categoryList empty.
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        send(param, false);
    }

    /**
     * 获取二级栏目
     * @param categoryId
     * @param resultListener
     */
    public void subcategory(Context context, String categoryId, ResultListener resultListener){
        subcategoryList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_SUBCATEGORY;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        // A second required parameter, checked the same way: an empty encoding aborts before send.
        String categoryParam = encodeParam("cateid", categoryId, false,
                                           "分类id不能为空。");
        if(categoryParam.equals("")){
            sendMessage(method);
            return;
        }
        param += categoryParam;
        send(param, false);
    }

    /**
     * 获取专辑列表
     * @param context
     * @param categoryId
     * @param pageId
     * @param page 要跳转的页码
     * @param resultListener
     */
    public void list(Context context, String categoryId, String pageId,
                     String page, ResultListener resultListener){
        // Filled from the book name and id of each item, not from song fields.
        musicList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_LIST;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String categoryParam = encodeParam("cateid",
                                           categoryId,
                                           false,
                                           "分类id不能为空。");
        if(categoryParam.equals("")){
            sendMessage(method);
            return;
        }
        param += categoryParam;
        // Paging parameters are optional and come after the required ones; encodePage drops any
        // that are null or empty.
        param += encodePage(pageId, page);
        send(param, false);
    }

    /**
     * 获取专辑章节
     * @param context
     * @param bookId
     * @param pageId
     * @param page 要跳转的页码
     * @param resultListener
     */
    public void chapter(Context context, String bookId, String pageId, String page,
                        ResultListener resultListener){
        // Shared with author, album and search, so starting any of these discards the previous
        // song list.
        chapterList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_CHAPTER;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String bookIdParam = encodeParam("bookid",
                                           bookId,
                                           false,
                                           "专辑id不能为空。");
        if(bookIdParam.equals("")){
            sendMessage(method);
            return;
        }
        param += bookIdParam;
        param += encodePage(pageId, page);
        send(param, false);
    }

    /**
     * 获取歌手的歌曲列表
     * @param context
     * @param authorId
     * @param pageId
     * @param page 要跳转的页码
     * @param resultListener
     */
    public void author(Context context, String authorId, String pageId, String page,
                       ResultListener resultListener){
        // Same song-list layout as chapter, including the flattened quality entries that
        // resolveChapter adds.
        chapterList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_AUTHOR;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String authorParam = encodeParam("authorid",
                                         authorId,
                                         false,
                                         "歌手id不能为空。");
        if(authorParam.equals("")){
            sendMessage(method);
            return;
        }
        param += authorParam;
        param += encodePage(pageId, page);
        send(param, false);
    }

    /**
     * 获取专辑的歌曲列表
     * @param context
     * @param albumId
     * @param pageId
     * @param page 要跳转的页码
     * @param resultListener
     */
    public void album(Context context, String albumId, String pageId, String page,
                      ResultListener resultListener){
        // The error text for an empty id matches the one used by chapter.
        chapterList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_ALBUM;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String albumParam = encodeParam("albumid",
                                         albumId,
                                         false,
                                         "专辑id不能为空。");
        if(albumParam.equals("")){
            sendMessage(method);
            return;
        }
        param += albumParam;
        param += encodePage(pageId, page);
        send(param, false);
    }

    /**
     * 获取歌词
     * @param context
     * @param lyricsId
     * @param resultListener
     */
    public void lyrics(Context context, String lyricsId, ResultListener resultListener){
        // Reset to an empty string so that an aborted or failed request never shows the previous
        // lyrics.
        lyrics = "";

        currentContext = context;
        method = METHOD_LYRICS;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String lyricsIdParam = encodeParam("lrcid",
                                         lyricsId,
                                         false,
                                         "歌词id不能为空。");
        if(lyricsIdParam.equals("")){
            sendMessage(method);
            return;
        }
        param += lyricsIdParam;
        send(param, false);
    }

    /**
     * 按关键词搜索歌曲列表
     * @param context
     * @param keyword
     * @param pageId
     * @param page 要跳转的页码
     * @param resultListener
     */
    public void search(Context context, String keyword, String pageId, String page,
                       ResultListener resultListener){
        // The keyword is sent as kw and must be non-empty, or the search is aborted before any
        // network call.
        chapterList = new ArrayList<HashMap<String, String>>();

        currentContext = context;
        method = METHOD_SEARCH;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String keywordParam = encodeParam("kw",
                                         keyword,
                                         false,
                                         "搜索关键词不能为空。");
        if(keywordParam.equals("")){
            sendMessage(method);
            return;
        }
        param += keywordParam;
        param += encodePage(pageId, page);
        send(param, false);
    }


    /**
     * 获取专辑章节的播放地址
     * @param context
     * @param songId
     * @param resultListener
     */
    public void play(Context context, String songId, ResultListener resultListener){
        // Starts as an empty map here, but onFinish may replace it with null when the response
        // fails.
        play = new HashMap<String, String>();

        currentContext = context;
        method = METHOD_PLAY;
        addListener(method, resultListener);
        String param = fixParams();
        String curWebParam = encodeParam(PARAM_WEB, web, true, "站点id不能为空。");
        if(curWebParam.equals("")){
            sendMessage(method);
            return;
        }
        param += curWebParam;
        String songParam = encodeParam("songid",
                                         songId,
                                         false,
                                         "歌曲id不能为。");
        if(songParam.equals("")){
            sendMessage(method);
            return;
        }
        param += songParam;
        send(param, false);
    }

    public ArrayList<HashMap<String, String>> getWebList(){
        return webList;
    }

    public ArrayList<HashMap<String, String>> getCategoryList(){
        return categoryList;
    }

    public ArrayList<HashMap<String, String>> getSubcategoryList(){
        return subcategoryList;
    }

    /**
     * Null until a list-type response first parses successfully. After that it holds the page
     * links from the latest successful one.
     */
    public ArrayList<HashMap<String, String>> getPageList(){
        return pageList;
    }

    public String getLyrics(){
        return lyrics;
    }

    public ArrayList<HashMap<String, String>> getChapterList(){
        return chapterList;
    }

    public ArrayList<HashMap<String, String>> getList(){
        return musicList;
    }

    public HashMap<String, String> getPlayData(){
        return play;
    }

    /**
     * 获取分页消息
     */
    public HashMap<String, String> getPageInfo(){
        // Null until a list-type response parses. It holds nowPage and totalPage only when that
        // response had a pageInfo object, and stays empty otherwise.
        return pageInfo;
    }

    /**
     * Turns a list response into one string map per item of its list array, then refreshes the
     * paging data from the same object. It returns an empty list, never null, in three cases:
     * resolveErrorCode left a nonzero errorCode, the text is not a JSON object, or the object has
     * no list array. The last two cases set errorCode to 1 here. Paging is refreshed only on
     * success, so a failed call keeps the previous page state.
     */
    private ArrayList<HashMap<String, String>> resolveByHash(HashMap<String, String> container,
                                                 String json){
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // Must come first, because errorCode is read on the next line to decide whether parsing
        // goes on at all.
        resolveErrorCode(json);
        if(errorCode != 0) return list;
        JSONObject jsonData = JSONUtils.createJSONObject(json);
        if(jsonData == null){
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return list;
        }
        JSONArray jsonList = JSONUtils.resolveJSONArray(jsonData, LIST);
        if(jsonList == null){
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return list;
        }
        list = JSONUtils.resolveList(jsonList, container);
        resolvePager(jsonData);
        return list;
    }

    /**
     * Copies twelve named fields from the response's data object into one map. Unlike
     * resolveByHash, it returns null on any failure instead of an empty container.
     */
    private HashMap<String, String> resolvePlay(String result){
        HashMap<String, String> container = new HashMap<String, String>();

        resolveErrorCode(result);
        if(errorCode != 0) return null;
        JSONObject jsonData = JSONUtils.createJSONObject(result);
        if(jsonData == null){
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return null;
        }
        JSONObject data = JSONUtils.resolveJSONObject(jsonData, DATA);
        if(data == null){
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return null;
        }
        // songLink is read only here. Song lists carry requrl and songSize but no songLink.
        String[] key = {KEY_SONG_ID, KEY_SONG_NAME, KEY_AUTHOR_ID, KEY_AUTHOR_NAME,
                KEY_ALBUM_ID, KEY_ALBUM_NAME, KEY_WEB_ID, KEY_WEB_NAME, KEY_LYRICS_ID,
                KEY_SONG_SIZE, KEY_REQUIRE_URL, KEY_SONG_LINK};
        for(int i = 0; i < key.length; i++)
            container.put(key[i], JSONUtils.resolveString(data, key[i]));
        return container;
    }

    /**
     * Replaces both paging holders on every call, so no stale page survives a successful list
     * parse. pageInfo stays empty if the pageInfo object is missing, and pageList stays empty if
     * the pager array is missing.
     */
    private void resolvePager(JSONObject jsonData){
        pageList = new ArrayList<HashMap<String, String>>();
        pageInfo = new HashMap<String, String>();

        JSONObject info = JSONUtils.resolveJSONObject(jsonData, PAGE_INFO);
        if(info != null){
            pageInfo.put(KEY_PAGE_NOW, JSONUtils.resolveString(info, KEY_PAGE_NOW));
            pageInfo.put(KEY_PAGE_TOTAL, JSONUtils.resolveString(info, KEY_PAGE_TOTAL));
        }
        JSONArray pager = JSONUtils.resolveJSONArray(jsonData, PAGER);
        if(pager == null) return;
        HashMap<String, String> container = new HashMap<String, String>();
        container.put(KEY_PAGE_NAME, KEY_PAGE_NAME);
        container.put(KEY_PAGE_ID, KEY_PAGE_ID);
        pageList = JSONUtils.resolveList(pager, container);
    }

    /**
     * Builds the song list shared by chapter, search, author and album. The flat fields come from
     * resolveByHash, and each item's quality array is then folded into the same map.
     */
    private void resolveChapter(){
        chapterList = new ArrayList<HashMap<String, String>>();
        resolveErrorCode(result);
        if(errorCode != 0) return;
        HashMap<String, String> container = new HashMap<String, String>();
        container.put(KEY_SONG_NAME, KEY_SONG_NAME);
        container.put(KEY_SONG_ID, KEY_SONG_ID);
        container.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
        container.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
        container.put(KEY_ALBUM_ID, KEY_ALBUM_ID);
        container.put(KEY_ALBUM_NAME, KEY_ALBUM_NAME);
        container.put(KEY_LYRICS_ID, KEY_LYRICS_ID);
        container.put(KEY_SONG_SIZE, KEY_SONG_SIZE);
        container.put(KEY_WEB_NAME, KEY_WEB_NAME);
        container.put(KEY_WEB_ID, KEY_WEB_ID);
        container.put(KEY_REQUIRE_URL, KEY_REQUIRE_URL);
        chapterList = resolveByHash(container, result);
        // Stops early when the response failed or held no items, so count keys appear only on real
        // entries.
        if(chapterList == null || chapterList.isEmpty()) return;
        // Parses the text a second time to reach the raw items, because resolveByHash returns only
        // the flat maps.
        JSONArray list = JSONUtils.resolveJSONArray(JSONUtils.createJSONObject(result), LIST);
        JSONArray quality;
        int i, j, k;
        HashMap<String, String> chapter;
        // Item i of the parsed list is paired with element i of the raw array. This relies on
        // resolveList keeping the array's order, with one map per element.
        for(i = 0; i < chapterList.size(); i++){
            chapter = chapterList.get(i);
            quality = JSONUtils.resolveJSONArray(JSONUtils.resolveJSONObject(list, i), QUALITY);
            if(quality == null){
                chapter.put(KEY_COUNT, "0");
                continue;
            }
            // Stored as text like every other value in the map. An item without a quality array
            // gets count 0.
            chapter.put(KEY_COUNT, quality.length() + "");
            // Quality entries are flattened by suffixing the index. With two qualities, an item
            // gains rate0, songSize0, songId0, rate1, songSize1 and songId1 next to its own
            // unsuffixed songSize and songId, and count is 2. Readers loop from 0 to count minus 1
            // to rebuild them.
            String[] key = {KEY_RATE, KEY_SONG_SIZE, KEY_SONG_ID};
            for(j = 0; j < quality.length(); j++){
                JSONObject temp = JSONUtils.resolveJSONObject(quality, j);
                for(k = 0; k < key.length; k++)
                    chapter.put(key[k] + j, JSONUtils.resolveString(temp, key[k]));
            }
        }
    }

    /**
     * Unlike the other parsers, a missing data object is not flagged as an error; lyrics simply
     * stays empty.
     */
    private void resolveLyrics(String result){
        lyrics = "";
        resolveErrorCode(result);
        if(errorCode != 0) return;
        JSONObject jsonData = JSONUtils.createJSONObject(result);
        if(jsonData == null){
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return;
        }
        JSONObject data = JSONUtils.resolveJSONObject(jsonData, DATA);
        if(data == null) return;
        lyrics = JSONUtils.resolveString(data, LYRICS);
    }

    /**
     * Site id for every later request except web(). It is read when each request is built, so
     * changing it does not affect a request already sent.
     */
    public void setWeb(String web){
        this.web = web;
    }

    /**
     * Both parameters are optional, and each is appended only when non-null and non-empty. For
     * example, an empty pageId with page "3" adds only the page parameter, and two empty values
     * give an empty string, so the request goes out without paging.
     */
    private String encodePage(String pageId, String page){
        String result = "";
        if(pageId != null && !pageId.equals(""))
            result += encodeParam("pageid", pageId,
                                  true, "页码不能为空。");
        if(page != null && !page.equals("")){
            result += encodeParam("page", page,
                                  true, "要跳转的页码不能为空。");
        }
        return result;
    }
}
