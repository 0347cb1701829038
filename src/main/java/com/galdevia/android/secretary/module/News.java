/*
 * Requests news content in stages: the list of sites, the categories of a site, article lists or
 * search results, comments, and article text. Callers choose a site with setWeb and a category or
 * article address with setUrl. These fields are sent as web and requrl by later requests, so they
 * must be set first. Each request clears its own result, stores the context and method, registers
 * the listener, and sends the base query from fixParams plus encoded parameters. onFinish parses
 * the JSON reply into the matching field and then calls sendMessage, after which the getters
 * return it. List, search and comment replies also refresh the shared pager.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻类
 * 
 *
 */
public class News extends Module2 {
    
    /** 电台项 */
    public static final String KEY_NAME                 = "name";
    /**
     * Fields of site entries: name, value, and the isSearch and isComment flags, which tell
     * whether the site supports search and comments.
     */
    public static final String KEY_VALUE                = "value"; 
    public static final String KEY_SEARCH               = "isSearch";           // 是否支持搜索
    public static final String KEY_COMMENT              = "isComment";          // 是否支持评论
    
    /** 分类项 */
    public static final String KEY_URL                  = "url";
    public static final String KEY_TEXT                 = "text";
    
    /** 新闻列表项 */
    public static final String KEY_TIME                 = "datetime";
    
    private static final String KEY_LIST                = "list";
    private static final String KEY_TITLE               = "title";
    
    /**
     * Used both as the request parameter carrying the url field and in the article-list pairing,
     * where it is paired with KEY_URL.
     */
    private static final String KEY_REQURL               = "requrl";
    
    /**
     * In resolvePager, pageName is paired with KEY_NAME and pageId with KEY_VALUE for each page
     * entry.
     */
    private static final String KEY_PAGER               = "pager";
    private static final String KEY_PAGE_NAME           = "pageName";
    private static final String KEY_PAGE_ID             = "pageId";
    
    private static final String MODULE_NAME             = "news";               // 模块名称
    /**
     * Each method name is both the listener key and the value onFinish dispatches on.
     */
    private static final String METHOD_WEB              = "web";                // 获取网站列表
    private static final String METHOD_CATEGORY         = "cate";               // 获取分类列表
    private static final String METHOD_LIST             = "list";               // 获取新闻列表
    private static final String METHOD_TEXT             = "text";               // 获取文本内容   
    private static final String METHOD_COMMENT          = "comment";            // 获取评论 
    private static final String METHOD_SEARCH           = "search";             // 搜索 
    
    /**
     * Both default to ""; category, list, search, comment and text pass them to encodeParam or
     * encodeParams as they are, so they should be set before those calls.
     */
    private String web                                  = "";                   // 电台
    private String url                                  = "";                   // 分类url
    
    private ArrayList<HashMap<String, String>> webList  = null;                 // 网站列表                              
    private ArrayList<HashMap<String, String>> categoryList = null;             // 分类列表
    private ArrayList<HashMap<String, String>> newsList = null;                 // 新闻列表
    /**
     * Shared by list, search and comment replies; the most recent of them that parses successfully
     * decides what getPager returns.
     */
    private ArrayList<HashMap<String, String>> pager    = null;                 // 分页
    private ArrayList<HashMap<String, String>> commentList = null;              // 评论列表
    private String text = "";                                                   // 正文
    
    /**
     * 构造
     */
    private News()
    {
        // Only the module name is set here; every other base field keeps the value the base
        // constructor gives it.
        super();
        
        this.moduleName = MODULE_NAME;
    }
    
    /**
     * 构造
     * @param context
     * @param mediaId
     */
    private News(Context context, int mediaId)
    {
        this();
        
        this.currentContext = context;
        this.mediaId = mediaId;
    }
    
    /**
     * 构造
     * @param name
     * @param id
     * @param password
     */
    public News(String name, String id, String password)
    {
        // this() runs first, so the module name is in place before the credentials are stored.
        this();
        
        this.username = name;
        this.userId = id;
        this.password = password;
    }
    
    /**
     * 设置电台
     * @param web
     */
    public void setWeb(String web)
    {
        this.web = web;
    }
    
    /**
     * 设置分类url
     * @param url
     */
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    /**
     * 获取电台列表
     * @return    电台列表
     */
    public ArrayList<HashMap<String, String>> getWebList()
    {
        return webList;
    }
    
    /**
     * 获取分页
     * @return   页列表
     */
    public ArrayList<HashMap<String, String>> getPager()
    {
        return pager;
    }
    
    /**
     * 请求电台列表
     * @param context   应用方法的上下文
     * @param listener  请求结果监听
     */
    public void web(Context context, ResultListener listener)
    {
        // webList is null until onFinish parses the reply, so getWebList returns null while the
        // request is outstanding.
        webList = null;
        currentContext = context;
        method = METHOD_WEB;
        addListener(METHOD_WEB, listener);
        
        send(this.fixParams(), false);
    }
    
    /**
     * 请求分类列表
     * @param context   应用方法的上下文
     * @param listener  请求结果监听
     */
    public void category(Context context, ResultListener listener)
    {
        categoryList = null;
        currentContext = context;
        method = METHOD_CATEGORY;
        addListener(METHOD_CATEGORY, listener);
        
        String url = this.fixParams();
        // The encoded web parameter is appended to the base query. An empty return is treated as
        // failure, and the method returns without sending.
        String webParam = this.encodeParam("web", web, false, "站点id不能为空。");
        if (TextUtils.isEmpty(webParam))
        {
            return;
        }
        send(url + webParam, false);
    }
    
    /**
     * 获取分类列表
     * @return    分类列表
     */
    public ArrayList<HashMap<String, String>> getCategoryList()
    {
        return categoryList;
    }
    
    /**
     * 获取新闻列表
     * @param context   应用方法的上下文
     * @param pageId    页标识
     * @param listener  请求结果监听
     */
    public void list(Context context, String pageId, ResultListener listener)
    {
        newsList = null;
        currentContext = context;
        method = METHOD_LIST;
        addListener(METHOD_LIST, listener);
        
        StringBuffer url = new StringBuffer(this.fixParams());
        // keys and values are parallel arrays: web with the site, requrl with the url field.
        // encodeParams appends them into url and returns false to stop the request.
        String keys[] = {"web", KEY_REQURL};
        String values[] = {web, this.url};
        
        boolean isSuccess = this.encodeParams(keys, values, false, url);
        if (!isSuccess)
        {
            return;
        }
        
        // pageId is optional: "2" adds an encoded pageid parameter, while null or "" requests the
        // first page without one, since TextUtils.isEmpty covers both.
        if (!TextUtils.isEmpty(pageId))
        {
            url.append(this.encodeParam("pageid", pageId, true, ""));
        }
        
        send(url.toString(), false);
    }
    
    /**
     * 获取评论
     * @return    评论列表
     */
    public ArrayList<HashMap<String, String>> getCommentList()
    {
        return commentList;
    }
    
    /**
     * 获取评论列表
     * @param context     应用方法的上下文
     * @param pageId      页标识
     * @param listener    请求结果监听
     */
    public void comment(Context context, String pageId, ResultListener listener)
    {
        // comment takes the same web and requrl parameters as list, but its reply is stored in
        // commentList.
        commentList = null;
        currentContext = context;
        method = METHOD_COMMENT;
        addListener(METHOD_COMMENT, listener);
        
        StringBuffer url = new StringBuffer(this.fixParams());
        String keys[] = {"web", KEY_REQURL};
        String values[] = {web, this.url};
        
        boolean isSuccess = this.encodeParams(keys, values, false, url);
        if (!isSuccess)
        {
            return;
        }
        
        if (!TextUtils.isEmpty(pageId))
        {
            url.append(this.encodeParam("pageid", pageId, true, ""));
        }
        
        send(url.toString(), false);
    }
    
    /**
     * 搜索
     * @param context
     * @param keyword
     * @param pageId
     * @param listener
     */
    public void search(Context context, String keyword, String pageId, ResultListener listener)
    {
        // Search results share newsList with list, so a search clears and replaces any article
        // list already loaded.
        newsList = null;
        currentContext = context;
        method = METHOD_SEARCH;
        addListener(METHOD_SEARCH, listener);
        
        StringBuffer url = new StringBuffer(this.fixParams());
        // The keyword is sent as kw in place of requrl; the url field is not used here.
        String keys[] = {"web", "kw"};
        String values[] = {web, keyword};
        
        boolean isSuccess = this.encodeParams(keys, values, false, url);
        if (!isSuccess)
        {
            return;
        }
        
        if (!TextUtils.isEmpty(pageId))
        {
            url.append(this.encodeParam("pageid", pageId, true, ""));
        }
        
        send(url.toString(), false);
    }
    
    /**
     * 获取新闻列表
     * @return    列表
     */
    public ArrayList<HashMap<String, String>> getNewsList()
    {
        return newsList;
    }
    
    /**
     * 获取正文
     * @param context   应用方法的上下文
     * @param listener  请求结果监听
     */
    public void text(Context context, ResultListener listener)
    {
        // text is reset to "", so getText returns "" until the reply is parsed.
        text = "";
        currentContext = context;
        method = METHOD_TEXT;
        addListener(METHOD_TEXT, listener);
        
        StringBuffer url = new StringBuffer(this.fixParams());
        String keys[] = {"web", KEY_REQURL};
        String values[] = {web, this.url};
        
        boolean isSuccess = this.encodeParams(keys, values, false, url);
        if (!isSuccess)
        {
            return;
        }
        
        send(url.toString(), false);
    }
    
    /**
     * 获取正文
     * @return    正文    
     */
    public String getText()
    {
        return text;
    }

    @Override
    protected void onFinish(String method, String jsonString)
    {
        // Search replies take the same branch as list, so both fill newsList through the same
        // pairing.
        if (TextUtils.equals(method, METHOD_WEB))
        {
            webList = resolveJSON(method, jsonString);
        }
        else if (TextUtils.equals(method, METHOD_CATEGORY))
        {
            categoryList = resolveJSON(method, jsonString);
        }
        else if (TextUtils.equals(method, METHOD_LIST) || method.equals(METHOD_SEARCH))
        {
            newsList = resolveJSON(method, jsonString);
        }
        else if (TextUtils.equals(method, METHOD_COMMENT))
        {
            commentList = resolveJSON(method, jsonString);
        }
        else if (TextUtils.equals(method, METHOD_TEXT))
        {
            text = resolveText(jsonString);
        }
        
        // Results are stored before sendMessage so that the listener can read them through the
        // getters.
        sendMessage(method);
    }
    
    /**
     * 解析JSON字符串
     * @param method            请求方法
     * @param jsonString        json字符串
     * @return                  列表
     */
    private ArrayList<HashMap<String, String>> resolveJSON(String method, String jsonString)
    {
        // Returns an empty list on a non-zero errorCode, a reply without a JSON object, or one
        // without a "list" array. Unlike MusicFavorite, no error code is set for a missing JSON
        // object.
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        
        this.resolveErrorCode(jsonString);
        if (errorCode != 0)
        {
            return list;
        }
        
        JSONObject jsonObject = JSONUtils.createJSONObject(jsonString);
        if (jsonObject == null)
        {
            return list;
        }
        
        JSONArray listArray = JSONUtils.resolveJSONArray(jsonObject, KEY_LIST);
        if (listArray == null)
        {
            return list;
        }
        
        HashMap<String, String> process = new HashMap<String, String>();
        // Each method gets its own pairing, and the two sides differ: categories pair title with
        // name and url with value, and article lists pair requrl with url.
        if (TextUtils.equals(method, METHOD_WEB))
        {
            process.put(KEY_NAME, KEY_NAME);
            process.put(KEY_VALUE, KEY_VALUE);
            process.put(KEY_SEARCH, KEY_SEARCH);
            process.put(KEY_COMMENT, KEY_COMMENT);
            
            list = JSONUtils.resolveList(listArray, process);
        }
        else if (TextUtils.equals(method, METHOD_CATEGORY))
        {
            process.put(KEY_TITLE, KEY_NAME);
            process.put(KEY_URL, KEY_VALUE);
            
            list = JSONUtils.resolveList(listArray, process);
            
        }
        else if (TextUtils.equals(method, METHOD_LIST) || method.equals(METHOD_SEARCH))
        {
            process.put(KEY_NAME, KEY_NAME);
            process.put(KEY_URL, KEY_VALUE);
            process.put(KEY_REQURL, KEY_URL);
            process.put(KEY_TIME, KEY_TIME);
            
            list = JSONUtils.resolveList(listArray, process);
            
            // The pager is parsed only after the list array was found, so an error reply or one
            // without "list" leaves the previous pager in place.
            resolvePager(jsonObject);
        }
        else if (TextUtils.equals(method, METHOD_COMMENT))
        {
            process.put(KEY_TEXT, KEY_TEXT);
            
            list = JSONUtils.resolveList(listArray, process);
            
            resolvePager(jsonObject);
        }
        
        return list;
    }
    
    /**
     * 解析JSON字符串
     * @param jsonString        json字符串
     * @return                  正文
     */
    private String resolveText(String jsonString)
    {
        // Returns "" on an error code or without a JSON object; otherwise the string field "text"
        // of the reply.
        this.resolveErrorCode(jsonString);
        if (errorCode != 0)
        {
            return "";
        }
        
        JSONObject jsonObject = JSONUtils.createJSONObject(jsonString);
        if (jsonObject == null)
        {
            return "";
        }
        
        return JSONUtils.resolveString(jsonObject, KEY_TEXT);
    }
     
    /**
     * 解析分页
     * @param jsonObject        json对象
     */
    private void resolvePager(JSONObject jsonObject)
    {
        // pager is cleared first, so a reply without a "pager" array leaves it null instead of
        // keeping the previous pages.
        this.pager = null;
        
        JSONArray pagerArray = JSONUtils.resolveJSONArray(jsonObject, KEY_PAGER);
        if (pagerArray == null)
        {
            return;
        }
        
        HashMap<String, String> process = new HashMap<String, String>();
        process.put(KEY_PAGE_NAME, KEY_NAME);
        process.put(KEY_PAGE_ID, KEY_VALUE);
        
        this.pager = JSONUtils.resolveList(pagerArray, process);
    }
}
