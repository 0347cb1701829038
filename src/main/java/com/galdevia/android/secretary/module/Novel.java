/*
 * Builds request parameters for a novel-reading service, sends them through the inherited request
 * code, and turns each JSON response into lists of string maps that callers read through getters.
 * Each request method follows the same steps: record the context, set the shared method name,
 * register the listener under that name, reset the field its answer will fill, then encode
 * parameters and send. When a response arrives, onFinish picks a resolver by method name, stores
 * what it parses, and then calls sendMessage with that name. Site, page, keyword and id are set
 * beforehand through setters and read by several requests, so they must be set before the call
 * that needs them.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one result field per request kind, so a later response of the same kind replaces the
 * earlier one; the getters hand out these live collections, not copies.
 */
public class Novel extends Module2 {
	//返回的json
    private static String KEY_JSON_INDEX = "id";  //书架
	private static String KEY_JSON_UID = "uid";
    private static String KEY_JSON_WEB_ID = "id";
    private static String KEY_JSON_WEB_NAME = "name";
    private static String KEY_JSON_WEB_DOMAIN = "domain";
    private static String KEY_JSON_CATEGORY_ID = "cateId";
    private static String KEY_JSON_CATEGORY_NAME = "cateName";
    private static String KEY_JSON_PAGEID = "pageId";
    private static String KEY_JSON_BOOK_ID = "bookId";
    private static String KEY_JSON_CHAPTER_ID = "chapId";
    private static String KEY_JSON_PAGENAME = "pageName";
    private static String KEY_JSON_BOOK_NAME = "bookName";
    private static String KEY_JSON_CHAPTER_NAME = "chapName";
    private static String KEY_JSON_NEWCHAPTER = "newchapter";
    private static String KEY_JSON_AUTHOR = "author";
    private static String KEY_JSON_STATUS = "status";
    private static String KEY_JSON_UPDATE_TIME = "updateTime";
    /**
     * The lowercase "updatetime" is read from search and list rows, while "updateTime" is read
     * from bookshelf rows; both are stored under KEY_UPDATE_TIME.
     */
    private static String KEY_JSON_LIST_UPDATE_TIME = "updatetime";//搜索
    private static String KEY_JSON_CONTENT = "content";
    private static String KEY_JSON_MORECHAPTER = "moreChapter";
    private static String KEY_JSON_PREVCHAPTER = "prevChapter";
    private static String KEY_JSON_NEXTCHAPTER = "nextChapter";
    private static String KEY_JSON_COLNUM = "colNum";
    private static String KEY_JSON_ROWNUM = "rowNum";
    private static String KEY_JSON_WEB = "web";
    private static String KEY_JSON_SUBMIT_METHOD = "submitmethod";
    private static String KEY_JSON_EXPCONTENT_HEADING = "expcontent_heading";
    private static String KEY_JSON_EXPCONTENT_TEXT = "expcontent_text";
    private static String KEY_JSON_EXPCONTENT_PREVIOUS = "expcontent_prev";
    private static String KEY_JSON_EXPCONTENT_NEXT = "expcontent_next";
    private static String KEY_JSON_EXPCONTENT_FILTER = "expcontent_filter";
    private static String KEY_JSON_TASKLIST = "taskList";
    private static String KEY_JSON_SUCCESS_NUMBER = "succnum";
    private static String KEY_JSON_CHAPTER_NUMBER = "chapnum";
    private static String KEY_JSON_CREATE_TIME = "createtime";
    private static String KEY_JSON_DOWNLOAD_LIST = "downList";
    private static String KEY_JSON_DOWNLOAD_NAME = "downName";
    private static String KEY_JSON_DOWNLOAD_URL = "downUrl";
    private static String KEY_JSON_BOOK_INFO = "bookInfo";
    private static String KEY_JSON_BOOK_AUTHOR = "bookAuthor";
    private static String KEY_JSON_COMPLETE = "complete";
    private static String KEY_JSON_ERRNUM = "errnum";
    private static String KEY_JSON_TASKID = "taskId";
    private static String KEY_JSON_FILESIZE = "filesize";
    private static String KEY_JSON_EXTIMED = "extimed";
    private static String KEY_JSON_CHARSET = "charset";
    private static String KEY_JSON_RULE = "rule";//某站点解析规则
    //返回的列表
    public static final String KEY_INDEX = "index";  //书架
    /**
     * Keys of the maps handed to callers. KEY_NAME and KEY_VALUE carry the display text and the id
     * for sites, categories, books, chapters and pager entries alike, so code that reads a
     * name/value pair works for any of these lists.
     */
    public static final String KEY_UID = "uid";

    public static final String KEY_WEB_ID = "webid";
    public static final String KEY_WEB_NAME = "webname";
    public static final String KEY_WEB_DOMAIN = "domain";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PAGEID = "pageid";
    public static final String KEY_ROWNUM = "rownum";
    public static final String KEY_BOOK_ID = "bookid";
    public static final String KEY_BOOK_NAME = "bookname";
    public static final String KEY_NEWCHAPTER = "newchapter";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_CHAPTER_ID = "chapterid";
    public static final String KEY_CHAPTER_NAME = "chaptername";
    public static final String KEY_COLNUM = "colnum";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_PREVIOUS_NAME = "previousname";
    public static final String KEY_PREVIOUS_ID = "previousid";
    public static final String KEY_NEXT_NAME = "nextname";
    public static final String KEY_NEXT_ID = "nextid";
    public static final String KEY_SUBMIT_METHOD = "submitmethod";
    public static final String KEY_EXPCONTENT_HEADING = "expcontent_heading";
    public static final String KEY_EXPCONTENT_TEXT = "expcontent_text";
    public static final String KEY_EXPCONTENT_PREVIOUS = "expcontent_prev";
    public static final String KEY_EXPCONTENT_NEXT = "expcontent_next";
    public static final String KEY_EXPCONTENT_FILTER = "expcontent_filter";
    public static final String KEY_TASK_ID = "taskid";
    public static final String KEY_SUCCESS_NUMBER = "successnumber";
    public static final String KEY_CHAPTER_NUMBER = "chapternumber";
    public static final String KEY_CREATE_TIME = "createtime";
    public static final String KEY_COMPLETE = "complete";
    public static final String KEY_FILESIZE = "filesize";
    public static final String KEY_EXTIMED = "extimed";
    /**
     * Unlike most keys in this group, KEY_UPDATE_TIME is camel-cased, and both list rows and shelf
     * rows use it.
     */
    public static final String KEY_UPDATE_TIME = "updateTime";
    public static final String KEY_CHARSET = "charset";
    //限制的变量
    public static final String GLOBAL_WEB = "0";
    //参数
    private static String KEY_PARAM_UID = "uid";
    /**
     * Request parameter names. KEY_PARAM_CHAPID is sent when fetching chapter content, while
     * KEY_PARAM_CHAPTERID is sent when saving a bookmark.
     */
    private static String KEY_PARAM_WEB = "web";
    private static String KEY_PARAM_USERNAME = "username";
    private static String KEY_PARAM_PASSWORD = "password";
    private static String KEY_PARAM_KEYWORD = "kw";
    private static String KEY_PARAM_PAGEID = "pageid";
    private static String KEY_PARAM_BOOKID = "bookid";
    private static String KEY_PARAM_BOOKNAME = "bookname";
    private static String KEY_PARAM_CHAPTERNAME = "chaptername";
    private static String KEY_PARAM_CHAPTERID = "chapterid";
    private static String KEY_PARAM_ROWNUM = "rownum";
    private static String KEY_PARAM_COLNUM = "colnum";
    private static String KEY_PARAM_AUTHOR = "author";
    private static String KEY_PARAM_CATEID = "cateid";
    private static String KEY_PARAM_CHAPID = "chapid";
    private static String KEY_PARAM_BOOKAUTHOR = "bookauthor";
    private static String KEY_PARAM_CHAPIDS = "chapids";
    private static String KEY_PARAM_TASKID = "taskid";
    private static String KEY_PARAM_CHAPNAMES = "chapnames";
    private static String KEY_PARAM_ID = "id";
    //方法
    private static String METHOD_WEB = "web";
    private static String METHOD_CATEGORY = "cate";
    private static String METHOD_CHAPTER = "chapter";
    private static String METHOD_SEARCH = "search";
    private static String METHOD_TEXT = "text";
    private static String METHOD_LIST = "list";
    private static String METHOD_CREATE_TASK = "createtask";
    private static String METHOD_DELETE_TASK = "deletetask";
    private static String METHOD_SHELF_LIST = "bookshelf_list";
    private static String METHOD_SHELF_ADD = "bookshelf_add";
    private static String METHOD_SHELF_DEL = "bookshelf_del";
    private static String METHOD_QUERY_TASK = "querytask";
    private static String METHOD_DOWNLOAD_FILE = "downloadfile";
    private static String METHOD_GET_RULE = "getrule";
    //保存的变量

    private String id;
    /**
     * web is the site id sent by category, list, chapter, search, content and addShelf. The id
     * field above it is sent as the category id by list, the book id by chapter and addShelf, and
     * the chapter id by content.
     */
    private String web;//所有都需要
    /**
     * pageId is used only for requests that are not the first page. list requires it then, chapter
     * and search leave it out when empty, and addShelf appends it as an extra field.
     */
    private String pageId;//书籍列表 搜索 书籍目录
    private String keyword;//搜索
    /**
     * Pager entries hold a page name under KEY_NAME and a page id under KEY_VALUE. It starts
     * empty, so isPager() is false until a list, search or chapter response carries a "pager"
     * array.
     */
    private ArrayList<HashMap<String, String>> pager ;//书籍列表 搜索 书籍目录
    /**
     * These result fields stay null until their request is first made. Each request swaps in an
     * empty container, and the response replaces it again; content and rule can become null on an
     * error.
     */
    private ArrayList<HashMap<String, String>> webList;
    private ArrayList<HashMap<String, String>> categoryList;//分类
    private ArrayList<HashMap<String, String>> chapterList;
    private ArrayList<HashMap<String, String>> taskList;
    private HashMap<String, String> content;
    private ArrayList<HashMap<String, String>> list;//书籍列表 搜索
    private ArrayList<HashMap<String, String>> shelfList;
    private HashMap<String, String> rule;
    /**
     * Holds "" until a create-task response carries an id. It is cleared both when createTask
     * starts and when its response is parsed.
     */
    private String taskId="";
    /**
     * True when the last chapter response had no "list" entries and fell back to the download
     * list; chapterList values are then download URLs rather than chapter ids.
     */
    private boolean isDownload;
    /**
     * Sets the defaults both other constructors start from through this(): list-type results start
     * null and the pager starts empty.
     */
    private Novel() {
        super();
        moduleName = "Novel";
        web = "";
        id = "";
        keyword="";
        pageId="";
        pager= new ArrayList<>();
        webList=null;
        categoryList=null;
        chapterList=null;
        content=null;
        list=null;
        shelfList=null;
    }

    /**
     * Binds the context and media id to the inherited fields after the defaults are set.
     */
    private Novel(Context context, int mediaId) {
        this();
        currentContext = context;
        this.mediaId = mediaId;
    }

    /**
     * Stores the account values in the inherited fields after the defaults are set; the request
     * methods below take their user values as arguments instead.
     */
    public Novel(String username, String userId, String password) {
        this();
        this.username = username;
        this.userId = userId;
        this.password = password;
    }
    /**
     * Decodes with Android Base64 in default mode and builds a String with the platform default
     * charset. Any decode exception is swallowed, so both bad input and empty input give "".
     */
    private static String decodeBase64(String input) {
        String result = "";

        try {
            result = new String(Base64.decode(input, Base64.DEFAULT));
        } catch (Exception e) {
        }

        return result;
    }
    public static String convertAddress(String input) {
        String result = "";

        if (input != null && !input.equals("")) {
            result = decodeBase64(input);

            if (!result.matches("^https?://.*")) {
                result = "http://" + result;
            }
        }

        return result;
    }
    //结果解析
    @Override
    protected void onFinish(String method, String result) {
        // Dispatches on the method name. Delete-task, bookshelf add and bookshelf delete have no
        // branch, so their responses only trigger sendMessage and leave no parsed state.
        if (method.equals(METHOD_WEB)) {
           webList = resolveList(method, result);
        } else if (method.equals(METHOD_CATEGORY)) {
            categoryList = resolveList(method, result);
        } else if (method.equals(METHOD_CHAPTER)) {
            // resolveChapter writes chapterList, isDownload and pager itself, so nothing is
            // assigned here.
            resolveChapter(result);
        } else if (method.equals(METHOD_TEXT)) {
            content = resolveContent(result);
        } else if (method.equals(METHOD_LIST) || method.equals(METHOD_SEARCH)) {
            // List and search share one result field, so getList() returns whichever of the two
            // answered last.
            list = resolveList(method, result);
        } else if (method.equals(METHOD_SHELF_LIST)) {
            shelfList = resolveShelfList(result);
        } else if (method.equals(METHOD_CREATE_TASK)) {
            // resolveTask writes taskId directly.
            resolveTask(result);
        } else if (method.equals(METHOD_QUERY_TASK)) {
            taskList = resolveTaskList(result);
        } else if (method.equals(METHOD_GET_RULE)) {
            rule = resolveRule(result);
        }
        // Sent for every method, including unparsed ones and error responses, after the matching
        // field has been updated.
        sendMessage(method);
    }
    //供其他类添加值
    public void setPageId(String pageId) {
        // Only stored here; the next list, chapter, search or addShelf call reads it when building
        // its parameters.
        this.pageId = pageId;
    }
    public void setWeb(String web) {
        // Read by category, list, chapter, search, content and addShelf as the site id.
        this.web = web;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setKeyword(String keyword) {
        // Read only by search, as the "kw" parameter.
        this.keyword = keyword;
    }
    //获取值
    public boolean isPager() {
        // True only when the last list, search or chapter parse produced at least one pager entry.
        // The null check covers resolvePager storing whatever JSONUtils.resolveList returns.
        return !(pager==null || pager.isEmpty());
    }
    public ArrayList<HashMap<String, String>> getPager() {
        return pager;
    }
    public ArrayList<HashMap<String, String>> getWebList() {
        return webList;
    }


   /**queryTask
     * 获取任务列表
     *
     * @param context
     * @param username 用户名
     * @param listener
    */
    public void queryTask(Context context, String username, ResultListener
            listener) {
        currentContext = context;
        method = METHOD_QUERY_TASK;
        addListener(method, listener);
        // Reset before sending, so getTaskList() returns an empty list rather than the previous
        // result while the request is pending.
        taskList=new ArrayList<>();
        String param = fixParams();
        String tempParam;
        // 用户名
        tempParam = encodeParam(KEY_PARAM_UID, username, false, "用户名不能为空。");

        // An empty result from encodeParam stops the request before send; the listener added above
        // stays registered.
        if (TextUtils.isEmpty(tempParam)) return;

        param += tempParam;

        send(param, false);
    }

    /*
    getDownloadAddress
     获取下载地址
     *
     * @param username 用户名
     * @param taskid 任务id
     * return string
     */
    public String getDownloadAddress(String username,  String taskid) {
        // Builds a URL instead of sending a request: address, then the class parameters, then the
        // encoded uid and taskid. Returns "" when encodeParams fails.
        String param = "";
        // The method name is set before fixParams() is called, the same order every request method
        // here follows.
        method = METHOD_DOWNLOAD_FILE;
        // 构造参数
        param += fixParams();  // 追加类参数

        String[] keys =  new String[]{KEY_PARAM_UID, KEY_PARAM_TASKID};
        String[] values = new String[]{username,taskid};

        // encodeParams appends into the buffer it is given and reports success as a boolean; the
        // buffer is used only when that is true.
        StringBuffer temp = new StringBuffer();
        if(!encodeParams(keys, values, false, temp))return "";

        param += temp.toString();

        return address + param;
    }

   /*
   deleteTask
     * 删除任务
     *
     * @param context
     * @param username 用户名
     * @param taskid 任务id
     *
     * @param listener
     */
    public void deleteTask(Context context, String username, String taskid,
                           ResultListener listener) {
        currentContext = context;
        method = METHOD_DELETE_TASK;
        addListener(method, listener);

        // The buffer starts with the class parameters, so encodeParams appends the user and task
        // ids after them. onFinish parses nothing for this method, so listeners only hear of the
        // response through sendMessage.
        StringBuffer param = new StringBuffer(fixParams());

        String[] keys =  new String[]{KEY_PARAM_UID, KEY_PARAM_TASKID};
        String[] values = new String[]{username,taskid};

        if(!encodeParams(keys, values, false, param))return;

        send(param.toString(), false);
    }

    //getters  返回引用吧   能修改呀会
    public ArrayList<HashMap<String, String>> getCategoryList() {
        // Getters return the live fields. They may be null before the matching request, and
        // content and rule may also be null after an error response.
        return categoryList;
    }

    /**
     * Holds "" until a create-task response carrying an id has been parsed.
     */
    public String getTaskId() {
        return taskId;
    }

    public ArrayList<HashMap<String, String>> getTaskList() {
        return taskList;
    }

    public ArrayList<HashMap<String, String>> getChapterList() {
        return chapterList;
    }

    public HashMap<String, String> getContentData() {
        return content;
    }

    public ArrayList<HashMap<String, String>> getList() {
        return list;
    }

    public ArrayList<HashMap<String, String>> getShelfList() {
        return shelfList;
    }

    public HashMap<String, String> getRuleData() {
        return rule;
    }

    /**
     * Returns null when the error code is non-zero or the response has no "rule" object, which
     * replaces the empty map that getRule set. Otherwise it copies the site, charset, submit and
     * time fields unchanged and runs the five expcontent fields through decodeRule.
     */
    private HashMap<String, String> resolveRule(String result) {
        HashMap<String, String> map = new HashMap<>();
        resolveErrorCode(result);
        if (errorCode != 0) return null;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        JSONObject ruleObject = JSONUtils.resolveJSONObject(jsonObject, KEY_JSON_RULE);
        if (ruleObject == null) return null;
        map.put(KEY_WEB_ID, JSONUtils.resolveString(ruleObject, KEY_JSON_WEB_ID));
        map.put(KEY_WEB_NAME, JSONUtils.resolveString(ruleObject, KEY_JSON_WEB_NAME));
        map.put(KEY_WEB_DOMAIN, JSONUtils.resolveString(ruleObject, KEY_JSON_WEB_DOMAIN));
        map.put(KEY_CHARSET, JSONUtils.resolveString(ruleObject, KEY_JSON_CHARSET));
        map.put(KEY_SUBMIT_METHOD, JSONUtils.resolveString(ruleObject, KEY_JSON_SUBMIT_METHOD));
        map.put(KEY_EXPCONTENT_HEADING, decodeRule(JSONUtils.resolveString(ruleObject, KEY_JSON_EXPCONTENT_HEADING)));
        map.put(KEY_EXPCONTENT_TEXT, decodeRule(JSONUtils.resolveString(ruleObject, KEY_JSON_EXPCONTENT_TEXT)));
        map.put(KEY_EXPCONTENT_PREVIOUS, decodeRule(JSONUtils.resolveString(ruleObject, KEY_JSON_EXPCONTENT_PREVIOUS)));
        map.put(KEY_EXPCONTENT_NEXT, decodeRule(JSONUtils.resolveString(ruleObject, KEY_JSON_EXPCONTENT_NEXT)));
        map.put(KEY_EXPCONTENT_FILTER, decodeRule(JSONUtils.resolveString(ruleObject, KEY_JSON_EXPCONTENT_FILTER)));
        map.put(KEY_CREATE_TIME, JSONUtils.resolveString(ruleObject, KEY_JSON_CREATE_TIME));
        return map;
    }

     /* getRule
     获取规则
     *
     * @param context
     * @param webId 站点id
     * @param listener*/
    public void getRule(Context context, String webId, ResultListener listener) {
        // Reset to an empty map so getRuleData() is non-null while the request is pending; the
        // response may still set it to null.
        rule = new HashMap<>();
        currentContext = context;
        method = METHOD_GET_RULE;
        addListener(method, listener);

        String param = fixParams();
        String tempParam;
        // 站点id
        tempParam = encodeParam(KEY_PARAM_WEB, webId, false, "站点id不能为空。");

        if (TextUtils.isEmpty(tempParam)) return;

        param += tempParam;

        send(param, false);
    }

    /**
     * 创建下载任务
     *
     * @param context
     * @param username 用户名
     * @param webId 站点id
     * @param bookName 书籍名
     * @param bookAuthor 作者
     * @param chapterNames 文章名列表
     * @param chapterIds 文章id列表
     * @param listener
     */
    public void createTask(Context context, String username, String bookid, String charset, String webId,
                          String bookName, String bookAuthor, String[] chapterNames, String[] chapterIds,
                           ResultListener listener) {
        // Clears any earlier task id first, so getTaskId() returns "" until this task's response
        // arrives.
        taskId="";
        currentContext = context;
        method = METHOD_CREATE_TASK;
        addListener(method, listener);

        String param = fixParams();

        String tempParam;

        String[] keys;
        String[] values;

        // 用户名、书籍id、字符集、站点id、书籍名、作者、文章名列表、文章id列表
        keys = new String[]{KEY_PARAM_UID, KEY_PARAM_BOOKID, KEY_JSON_CHARSET, KEY_PARAM_WEB,  KEY_PARAM_BOOKNAME,
                KEY_PARAM_BOOKAUTHOR, KEY_PARAM_CHAPNAMES, KEY_PARAM_CHAPIDS};
        // Chapter names and chapter ids are each joined with "|" into one value, position by
        // position, so the two arrays must stay in the same order. The charset key reuses
        // KEY_JSON_CHARSET, whose text is "charset".
        values = new String[]{username, bookid, charset, webId, bookName, bookAuthor, arrayToString(chapterNames),arrayToString(chapterIds)};

        StringBuffer temp = new StringBuffer();
        if(!encodeParams(keys, values, false, temp))return;

        tempParam = temp.toString();

        // Unlike the other requests, which send one joined string, this passes the class
        // parameters and the encoded fields to send as two separate strings.
        send(param, tempParam);
    }

    // 用"|"连接各项
    private String arrayToString(String[] array){
        // Appends each element followed by "|" and then drops the final "|": {"a","b"} builds
        // "a|b|" and returns "a|b". The do-while reads array[0] before testing the length, so an
        // empty array throws instead of returning a value.
        String temp="";
        int i=0;
        do{
            temp += array[i] + "|";
            i++;
        }while(i<array.length);
        return temp.substring(0,temp.length()-1);
    }

    /*
    web
     获取网络小说站列表
     *
     * @param context
     * @param listener*/
    public void web(Context context, ResultListener listener) {
        // Sends only the class parameters. The site list comes back with the site name under
        // KEY_NAME and the site id under KEY_VALUE.
        webList = new ArrayList<>();
        currentContext = context;
        method = METHOD_WEB;
        addListener(method, listener);

        send(fixParams(), false);
    }

    //TODO:分类操作

    /*
    category
     获取分类列表
     *
     * @param context
     * @param listener*/
    public void category(Context context,  ResultListener listener) {
        // Takes the site from the web field set beforehand, not from an argument; an empty encoded
        // value stops the request before send.
        categoryList = new ArrayList<>();
        currentContext = context;
        method = METHOD_CATEGORY;
        addListener(method, listener);

        String param = fixParams();
        String tempParam;
        // 站点id
        tempParam = encodeParam(KEY_PARAM_WEB, web, false, "站点id不能为空。");

        if (TextUtils.isEmpty(tempParam)) return;

        param += tempParam;

        send(param, false);
    }

    //TODO:搜索 列表
    /**
     * @param context
     * @param listener
     */
    public void list(Context context, boolean firstPager, ResultListener listener) {
        // Both list and pager are reset, so the getters return empty results until the response
        // arrives.
        list = new ArrayList<>();
        pager=new ArrayList<>();
        currentContext = context;
        method = METHOD_LIST;
        addListener(method, listener);

        String tempParam;

        StringBuffer param = new StringBuffer(fixParams());
        // 站点id、分类id
        String[] keys = new String[]{KEY_PARAM_WEB,  KEY_PARAM_CATEID};
        // The id field is sent here as the category id.
        String[] values = new String[]{web, id};
        if(!encodeParams(keys, values, false, param))return;

        // The do/while(false) lets break skip the page step. The first page sends no page id;
        // later pages require pageId and return without sending when encodeParam yields "".
        do {
            if (firstPager) break;

            // 页码id
            tempParam = encodeParam(KEY_PARAM_PAGEID, pageId, false, "页码id不能为空。");

            if (TextUtils.isEmpty(tempParam)) return;

            param.append(tempParam);

        } while (false);

        send(param.toString(), false);
    }


    //TODO:目录操作
    public boolean isDownload(){
        // Tells whether chapterList holds download entries (name and URL) instead of chapters.
        // chapter() resets it to false when it starts.
        return isDownload;
    }

    /*chapter
     获取书籍的章节目录
     *
     * @param context
     * @param listener*/

    public void chapter(Context context, boolean firstPager, ResultListener listener){
        // Resets chapterList, isDownload and pager together, because resolveChapter may leave any
        // of them untouched on an early return.
        chapterList = new ArrayList<>();
        isDownload=false;
        pager=new ArrayList<>();
        currentContext = context;
        method = METHOD_CHAPTER;
        addListener(method, listener);

        String tempParam;

        StringBuffer param =  new StringBuffer(fixParams());
        // 站点id、书籍id
        String[] keys = new String[]{KEY_PARAM_WEB, KEY_PARAM_BOOKID};
        // The id field is sent here as the book id.
        String[] values = new String[]{web, id};
        if(!encodeParams(keys, values, false, param))return;

        // Unlike list, an empty pageId is not an error here: on the first page, or when pageId is
        // empty, no page parameter is sent. The encodeParam result is appended unchecked, since
        // pageId is known to be non-empty by then.
        do {
            if (firstPager) break;

            if(TextUtils.isEmpty(pageId))break;

            // 页码
            tempParam = encodeParam(KEY_PARAM_PAGEID, pageId, true, "页码为空。");

            param.append(tempParam);

        } while (false);

        send(param.toString(), false);
    }


    /**
     * 搜索
     * @param context
     * @param listener
     */
    public void search(Context context, boolean firstPager, ResultListener listener) {
        // Shares list and pager with list(). The keyword field supplies the search term, and, as
        // in chapter(), an empty pageId just leaves out the page parameter.
        list = new ArrayList<>();
        pager=new ArrayList<>();
        currentContext = context;
        method = METHOD_SEARCH;
        addListener(method, listener);

        String tempParam;

        StringBuffer param =  new StringBuffer(fixParams());
        // 站点id、搜索关键字
        String[] keys = new String[]{KEY_PARAM_WEB, KEY_PARAM_KEYWORD};
        String[] values = new String[]{web, keyword};
        if(!encodeParams(keys, values, false, param))return;

        do {
            if (firstPager) break;
            if(TextUtils.isEmpty(pageId))break;

            // 页码
            tempParam = encodeParam(KEY_PARAM_PAGEID, pageId, true, "页码id为空。");

            param.append(tempParam);
        } while (false);

        send(param.toString(), false);
    }

    /**
     * 章节内容
     * @param context
     * @param listener
     */
    public void content(Context context, ResultListener listener) {
        // Sends the id field as the chapter id under "chapid". content is reset to an empty map,
        // and the response replaces it, or sets it to null on an error.
        content = new HashMap<>();
        currentContext = context;
        method = METHOD_TEXT;
        addListener(method, listener);
        StringBuffer param = new StringBuffer(fixParams());
        String[] keys = new String[]{KEY_PARAM_WEB, KEY_PARAM_CHAPID};
        String[] values = new String[]{web, id};
        if (!encodeParams(keys, values, false, param)) return;
        send(param.toString(), false);
    }

    //加载各列表
    private ArrayList<HashMap<String, String>> resolveList(String method, String result) {
        // Returns an empty list on an error code, unparsable JSON or a missing "list" array. Each
        // branch passes pairs of a response field and an output key, so sites, categories and
        // books all come out with KEY_NAME and KEY_VALUE.
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        resolveErrorCode(result);
        if (errorCode != 0) return arrayList;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        if(jsonObject == null) return arrayList;
        JSONArray arrayObject = JSONUtils.resolveJSONArray(jsonObject, "list");
        if (arrayObject == null) return arrayList;
        if (method.equals(METHOD_WEB)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(KEY_JSON_WEB_NAME, KEY_NAME);
            hashMap.put(KEY_JSON_WEB_ID, KEY_VALUE);
            arrayList = JSONUtils.resolveList(arrayObject, hashMap);
        } else if (method.equals(METHOD_CATEGORY)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(KEY_JSON_CATEGORY_NAME, KEY_NAME);
            hashMap.put(KEY_JSON_CATEGORY_ID, KEY_VALUE);
            arrayList = JSONUtils.resolveList(arrayObject, hashMap);
        } else if (method.equals(METHOD_SEARCH) || method.equals(METHOD_LIST)) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(KEY_JSON_BOOK_NAME, KEY_NAME);
            hashMap.put(KEY_JSON_BOOK_ID, KEY_VALUE);
            hashMap.put(KEY_JSON_STATUS, KEY_STATUS);
            hashMap.put(KEY_JSON_AUTHOR, KEY_AUTHOR);
            hashMap.put(KEY_JSON_LIST_UPDATE_TIME, KEY_UPDATE_TIME);
            hashMap.put(KEY_JSON_NEWCHAPTER, KEY_NEWCHAPTER);
            arrayList = JSONUtils.resolveList(arrayObject, hashMap);
            // Search rows each carry their own "web" object, while a category list has one
            // top-level "web" object that is copied into every row. A row whose site object is
            // absent gets no site keys.
            if (arrayList != null && !arrayList.isEmpty()) {
                for (int i = 0; i < arrayList.size(); i++) {
                    JSONObject webObject;
                    if(method.equals(METHOD_SEARCH))
                        webObject = JSONUtils.resolveJSONObject(JSONUtils.resolveJSONObject(arrayObject, i), KEY_JSON_WEB);
                    else
                        webObject = JSONUtils.resolveJSONObject(jsonObject, KEY_JSON_WEB);
                    if (webObject != null) {
                        arrayList.get(i).put(KEY_WEB_ID, JSONUtils.resolveString(webObject, KEY_JSON_WEB_ID));
                        arrayList.get(i).put(KEY_WEB_NAME, JSONUtils.resolveString(webObject, KEY_JSON_WEB_NAME));
                        arrayList.get(i).put(KEY_WEB_DOMAIN, JSONUtils.resolveString(webObject,KEY_JSON_WEB_DOMAIN));
                    }
                }
            }
            //搜索 list分页器
            resolvePager(jsonObject);
        }
        // The pager is rebuilt only on the search and list path that gets this far; after a web or
        // category response it keeps its earlier value.
        return arrayList;
    }


    /**
     * 获取书架列表
     *
     * @param context
     * @param listener

     */
    public void shelfList(Context context, String uid, String username, String password, ResultListener listener) {
        // Sends uid, username and password together. No site is sent, because each returned row
        // carries its own site object.
        shelfList = new ArrayList<>();
        currentContext = context;
        method = METHOD_SHELF_LIST;
        addListener(method, listener);
        StringBuffer param = new StringBuffer(fixParams());
        String[] keys = new String[]{KEY_PARAM_UID,KEY_PARAM_USERNAME, KEY_PARAM_PASSWORD};
        String[] values = new String[]{uid,username, password};
        if (!encodeParams(keys, values, false, param)) return;
        send(param.toString(), false);
    }

    /**
     * 保存书签至书架
     *
     * @param context
     * @param listener
     */
    public void addShelf(Context context, String uid, String username, String password,String bookName, String author, String chapterId, String chapterName,
                         int rowNum, int colNum,
                              ResultListener listener) {
        // Identifies the book by the web and id fields set beforehand; the book name, chapter and
        // position come in as arguments.
        currentContext = context;
        method = METHOD_SHELF_ADD;
        addListener(method, listener);

        StringBuffer param = new StringBuffer(fixParams());

        String[] keys, values;
        // 站点、书籍id、书籍名、章节名、章节id、书签栏值、书签列值、用户名、密码
        keys = new String[]{KEY_PARAM_WEB, KEY_PARAM_BOOKID, KEY_PARAM_BOOKNAME,
                KEY_PARAM_CHAPTERNAME, KEY_PARAM_CHAPTERID, KEY_PARAM_COLNUM, KEY_PARAM_ROWNUM,KEY_PARAM_UID,KEY_PARAM_USERNAME, KEY_PARAM_PASSWORD};
        // Column comes before row in both arrays, so keys and values stay aligned by position;
        // reordering one array without the other would send the numbers under the wrong names.
        values = new String[]{web, id, bookName,
                chapterName, chapterId, String.valueOf(colNum), String.valueOf(rowNum), uid, username, password};

        if (!encodeParams(keys, values, false, param)) return;
        // Page id and author are appended after the required fields, and their encodeParam results
        // are added without the empty check used elsewhere.
        param.append(encodeParam(KEY_PARAM_PAGEID, pageId, true, "页码为空")).append(encodeParam(KEY_PARAM_AUTHOR, author, true, "作者为空。"));

        send(param.toString(), false);
    }


    /**
     * 书架删除
     *
     * @param context
     * @param listener
     */
    public void removeShelf(Context context, String uid, String username,String password, String index, ResultListener listener) {
        // Sends the entry index under the parameter name "id". onFinish has no branch for this
        // method, so the response is not parsed.
        currentContext = context;
        method = METHOD_SHELF_DEL;
        addListener(method, listener);

        StringBuffer param = new StringBuffer(fixParams());

        String[] keys, values;
        keys = new String[]{KEY_PARAM_UID,KEY_PARAM_USERNAME, KEY_PARAM_PASSWORD,KEY_PARAM_ID};
        values = new String[]{uid,username, password,index};
        if (!encodeParams(keys, values, false, param)) return;

        send(param.toString(), false);
    }

    //解析书架列表
    private ArrayList<HashMap<String, String>> resolveShelfList(String result) {
        // Maps each row's shelf fields, then adds the site id, name and domain from that row's own
        // "web" object. A failed or empty result is returned as it is.
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        resolveErrorCode(result);
        if (errorCode != 0) return arrayList;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        if(jsonObject == null) return arrayList;
        JSONArray arrayObject = JSONUtils.resolveJSONArray(jsonObject, "list");
        if (arrayObject == null) return arrayList;
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(KEY_JSON_INDEX, KEY_INDEX);
        hashMap.put(KEY_JSON_UID, KEY_UID);
        hashMap.put(KEY_JSON_PAGEID, KEY_PAGEID);
        hashMap.put(KEY_JSON_BOOK_NAME, KEY_BOOK_NAME);
        hashMap.put(KEY_JSON_BOOK_ID, KEY_BOOK_ID);
        hashMap.put(KEY_JSON_CHAPTER_NAME, KEY_CHAPTER_NAME);
        hashMap.put(KEY_JSON_CHAPTER_ID, KEY_CHAPTER_ID);
        hashMap.put(KEY_JSON_COLNUM, KEY_COLNUM);
        hashMap.put(KEY_JSON_ROWNUM, KEY_ROWNUM);
        hashMap.put(KEY_JSON_UPDATE_TIME, KEY_UPDATE_TIME);
        arrayList = JSONUtils.resolveList(arrayObject, hashMap);
        if (arrayList == null || arrayList.isEmpty()) return arrayList;
        for (int i = 0; i < arrayList.size(); i++) {
            JSONObject webObject = JSONUtils.resolveJSONObject(JSONUtils.resolveJSONObject(arrayObject, i), KEY_JSON_WEB);
            arrayList.get(i).put(KEY_WEB_ID, JSONUtils.resolveString(webObject, KEY_JSON_WEB_ID));
            arrayList.get(i).put(KEY_WEB_NAME, JSONUtils.resolveString(webObject, KEY_JSON_WEB_NAME));
            arrayList.get(i).put(KEY_WEB_DOMAIN, JSONUtils.resolveString(webObject,KEY_JSON_WEB_DOMAIN));
        }
        return arrayList;
    }

    //解析内容
    private HashMap<String, String> resolveContent(String result) {
        // Returns null on an error code or unparsable JSON. Otherwise the name, id and text keys
        // are always set, and the previous and next keys are added only when "moreChapter" holds
        // those objects, so a missing key means the response named no such neighbouring chapter.
        HashMap<String, String> map = new HashMap<>();
        resolveErrorCode(result);
        if (errorCode != 0) return null;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) return null;
        map.put(KEY_NAME, JSONUtils.resolveString(jsonObject, KEY_JSON_CHAPTER_NAME));
        map.put(KEY_VALUE, JSONUtils.resolveString(jsonObject, KEY_JSON_CHAPTER_ID));
        map.put(KEY_CONTENT, JSONUtils.resolveString(jsonObject, KEY_JSON_CONTENT));
        //处理上一章、下一章
        JSONObject moreObject = JSONUtils.resolveJSONObject(jsonObject, KEY_JSON_MORECHAPTER);
        if (moreObject == null) return map;
        JSONObject previousObject = JSONUtils.resolveJSONObject(moreObject, KEY_JSON_PREVCHAPTER);
        if (previousObject != null) {
            map.put(KEY_PREVIOUS_NAME, JSONUtils.resolveString(previousObject, KEY_JSON_CHAPTER_NAME));
            map.put(KEY_PREVIOUS_ID, JSONUtils.resolveString(previousObject, KEY_JSON_CHAPTER_ID));
        }
        JSONObject nextObject = JSONUtils.resolveJSONObject(moreObject, KEY_JSON_NEXTCHAPTER);
        if (nextObject != null) {
            map.put(KEY_NEXT_NAME, JSONUtils.resolveString(nextObject, KEY_JSON_CHAPTER_NAME));
            map.put(KEY_NEXT_ID, JSONUtils.resolveString(nextObject, KEY_JSON_CHAPTER_ID));
        }
        return map;
    }

    private void resolvePager(JSONObject jsonObject){
        // Starts from an empty list, so a response without "pager" clears the old pages. Page
        // names are stored under KEY_NAME and page ids under KEY_VALUE.
        pager = new ArrayList<>();
        JSONArray jsonArray=JSONUtils.resolveJSONArray(jsonObject, "pager");
        if(jsonArray == null) return;
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_JSON_PAGENAME, KEY_NAME);
        map.put(KEY_JSON_PAGEID, KEY_VALUE);
        pager = JSONUtils.resolveList(jsonArray, map);
    }


    //解析任务id
    private void resolveTask(String result) {
        // Leaves taskId as "" on an error code or unparsable JSON; otherwise it stores the
        // "taskId" field.
        taskId="";
        resolveErrorCode(result);
        if(errorCode!=0)return;
        JSONObject jsonObject=JSONUtils.createJSONObject(result);
        if (jsonObject==null)return;
        taskId=JSONUtils.resolveString(jsonObject,KEY_JSON_TASKID);
    }

    //解析下载列表
    private ArrayList<HashMap<String, String>> resolveTaskList(String result) {
        // Stores the error count under the literal key "errno" rather than a public constant, and
        // stores the raw "web" value as KEY_WEB_ID.
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
        resolveErrorCode(result);
        if (errorCode != 0) return arrayList;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) return arrayList;
        JSONArray dArray = JSONUtils.resolveJSONArray(jsonObject, KEY_JSON_TASKLIST);
        if (dArray == null)  return arrayList;
        HashMap<String, String> map = new HashMap<>();
        map.put(KEY_JSON_BOOK_NAME, KEY_NAME);
        map.put(KEY_JSON_BOOK_AUTHOR, KEY_AUTHOR);
        map.put(KEY_JSON_WEB, KEY_WEB_ID);
        map.put(KEY_JSON_CHAPTER_NUMBER, KEY_CHAPTER_NUMBER);
        map.put(KEY_JSON_SUCCESS_NUMBER, KEY_SUCCESS_NUMBER);
        map.put(KEY_JSON_ERRNUM, "errno");
        map.put(KEY_JSON_TASKID, KEY_TASK_ID);
        map.put(KEY_JSON_CREATE_TIME, KEY_CREATE_TIME);
        map.put(KEY_JSON_FILESIZE, KEY_FILESIZE);
        map.put(KEY_JSON_COMPLETE, KEY_COMPLETE);
        map.put(KEY_JSON_EXTIMED, KEY_EXTIMED);
        arrayList = JSONUtils.resolveList(dArray, map);
        return arrayList;
    }

    //解析解密规则
    private String decodeRule(String string) {
        // Reverses a text encoding. A leading t, o or p becomes "==", "=" or "+"; the whole string
        // is then reversed, Base64-decoded, and each "\/" is turned into "/". For example, "tcba"
        // becomes "==cba", which reversed is "abc==", and that is then decoded. Only the first
        // character is checked.
        String result = "";

        if (string == null || string.equals("")) return result;

        if (string.startsWith("t")) {
            string = "==" + string.substring(1, string.length());
        } else if (string.startsWith("o")) {
            string = "=" + string.substring(1, string.length());
        } else if (string.startsWith("p")) {
            string = "+" + string.substring(1, string.length());
        }

        StringBuffer tempSB = new StringBuffer();

        for (int i = string.length() - 1; i > -1; i--) {
            tempSB.append(string.charAt(i));
        }

        // Pattern.quote makes "\/" literal, since replaceAll takes a regex; a failed decode gives
        // "".
        result = decodeBase64(tempSB.toString()).replaceAll(Pattern.quote("\\/"), "/");

        return result;
    }

    //解析加载章节状态
    private void resolveChapter(String result) {
        // Resets chapterList and isDownload first, so any early return leaves an empty list; the
        // pager then keeps whatever chapter() reset it to.
        chapterList=new ArrayList<>();
        isDownload=false;
        resolveErrorCode(result);
        if (errorCode != 0) return;
        JSONObject jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) return;
        JSONArray jsonArray = JSONUtils.resolveJSONArray(jsonObject, "list");
        // When "list" is missing or empty, the "downList" array is tried instead and isDownload
        // becomes true. If that array is also missing, the method returns with an empty list and
        // isDownload still true.
        if (jsonArray == null || jsonArray.length() <= 0) {
            jsonArray = JSONUtils.resolveJSONArray(jsonObject, KEY_JSON_DOWNLOAD_LIST);
            isDownload=true;
            if (jsonArray == null || jsonArray.length() <= 0) return;
        }
        if(!isDownload){
            HashMap<String, String> map = new HashMap<>();
            map.put(KEY_JSON_CHAPTER_NAME, KEY_NAME);
            map.put(KEY_JSON_CHAPTER_ID, KEY_VALUE);
            chapterList = JSONUtils.resolveList(jsonArray, map);
        }
        else {
            HashMap<String, String> map = new HashMap<>();
            map.put(KEY_JSON_DOWNLOAD_NAME, KEY_NAME);
            map.put(KEY_JSON_DOWNLOAD_URL, KEY_VALUE);
            chapterList = JSONUtils.resolveList(jsonArray, map);
        }
        // The book name, author and site fields are read once and copied onto every row, whether
        // it is a chapter or a download entry; the pager is then rebuilt for both kinds of
        // response.
        if (chapterList != null && !chapterList.isEmpty()) {
            JSONObject bookObject = JSONUtils.resolveJSONObject(jsonObject, KEY_JSON_BOOK_INFO);
            String bookName = JSONUtils.resolveString(bookObject, KEY_JSON_BOOK_NAME);
            String author = JSONUtils.resolveString(bookObject, KEY_JSON_BOOK_AUTHOR);
            bookObject = JSONUtils.resolveJSONObject(jsonObject, KEY_JSON_WEB);
            String webName = JSONUtils.resolveString(bookObject, KEY_JSON_WEB_NAME);
            String webid = JSONUtils.resolveString(bookObject, KEY_JSON_WEB_ID);
            String domain= JSONUtils.resolveString(bookObject,KEY_JSON_WEB_DOMAIN);

            for (HashMap<String, String> hashMap : chapterList) {
                hashMap.put(KEY_WEB_NAME, webName);
                hashMap.put(KEY_WEB_ID, webid);
                hashMap.put(KEY_WEB_DOMAIN, domain);
                hashMap.put(KEY_BOOK_NAME, bookName);
                hashMap.put(KEY_AUTHOR, author);
            }
        }
        //分页器
        resolvePager(jsonObject);
    }
}
