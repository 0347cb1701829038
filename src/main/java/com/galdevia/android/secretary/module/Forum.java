/*
 * Wraps a forum web API: each request method checks and encodes its arguments, then hands a
 * parameter string to the inherited sending code. When a reply arrives, onFinish maps the method
 * name back to the Method enum and picks a parser. Parsers store results in shared fields such as
 * webList, plateList, threadList, poetList, pageList, userData, poetData and audioData, which
 * callers read through getters once the listener is told that method finished. Every request
 * string starts with fixParams, which adds the forum address as parameter w to the base
 * parameters, so the address should be set before any request.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.util.Log;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance tracks one request at a time. The method field and the result fields are shared, so
 * starting a second request before the first one finishes overwrites the method name and the lists
 * the first reply will fill.
 */
public class Forum extends Module2 {

    public static final String SKY_BBS="示例论坛";

    /**
     * Assigned to moduleName in the no-argument constructor, which every other constructor runs
     * first.
     */
    private static final String MODULE_NAME = "DZForum";

    /**
     * Message passed along with the forum address in fixParams, for the case where that parameter
     * cannot be encoded.
     */
    private static final String WEB_ERROR = "论坛地址为空或错误。";
    /**
     * Forum address sent as parameter w on every request. It starts empty and is set through
     * setForumAddress or copied by the copy constructor.
     */
    private String web;

    /**
     * Short request parameter names used by register and login, kept apart from the response keys
     * below.
     */
    private static final String PARAM_USERNAME = "un";
    private static final String PARAM_PASSWORD = "pw";
    private static final String PARAM_CONFIRM_PASSWORD = "pw_q";
    private static final String PARAM_EMAIL = "em";

    /**
     * Response keys that resolveUserData copies into the user map. KEY_PARAM_WEB is different: it
     * names the request parameter that carries web.
     */
    public static final String KEY_COOKIE = "cookie";
    public static final String KEY_FORUM_HASH = "forumhash";
    public static final String KEY_WEB = "web";
    public static final String KEY_PARAM_WEB = "w";
    private static final String KEY_UID = "uid";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";

    public static final String KEY_IMG = "img";
    public static final String KEY_SUPPER_REGIST = "supperregist";
    public static final String KEY_SUPPER_LOGIN = "supperlogin";
    public static final String KEY_AUDIO_THREAD = "audiothread";



    /**
     * These keys name fields in the response JSON and entries in the result maps. KEY_PAGE_ID
     * ("pageid") is sent as a request parameter and stored by resolveData. KEY_PAGEID ("pageId")
     * names the page link in pageList entries.
     */
    private static final String KEY_LIST = "list";
    private static final String KEY_PAGER = "pager";
    private static final String KEY_USER = "user";
    public static final String KEY_PAGE_NAME = "pageName";
    public static final String KEY_PAGE_ID = "pageid";
    public static final String KEY_PAGEID = "pageId";
    private static final String KEY_REQURL = "requrl";
    public static final String KEY_NAME = "name";
    public static final String KEY_FID = "fid";
    public static final String KEY_SUBFORUM = "subforum";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TID = "tid";
    public static final String KEY_KEYWORD = "kw";
    public static final String KEY_FLOOR = "floor";
    private static final String KEY_AUTHORID = "authorid";
    public static final String KEY_AUTHOR_ID = "authorId";

    public static final String KEY_AUTHOR_NAME = "authorName";
    public static final String KEY_MUSIC = "music";
    public static final String KEY_ISAUDIO = "isaudio";
    public static final String KEY_TEXT = "text";
    public static final String KEY_CREATE_TIME = "createTime";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ISEDIT = "isedit";
    public static final String KEY_PID = "pid";
    public static final String KEY_LINK_COUNT = "link_count";
    /**
     * Prefixes joined with a zero-based index by resolveViewThread. A post with two links gets
     * link_name_0, link_href_0, link_name_1 and link_href_1, alongside link_count "2".
     */
    public static final String KEY_LINK_HREF = "link_href_";
    public static final String KEY_LINK_NAME = "link_name_";
    public static final String KEY_LINK = "link";
    public static final String KEY_HREF = "href";

    private static final String KEY_DATA = "data";
    //播音
    private static final String KEY_FILE = "file";
    /**
     * Keys of the upload reply's data object; all three are copied into audioData.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_LENGTH = "timelength";
    public static final String KEY_CODE = "code";
    public static final String KEY_TYPE = "type";
    /**
     * The only two values authorDisplay sends as type; any other value is replaced by thread.
     */
    public static final String THREAD_TYPE = "thread";
    public static final String REPLY_TYPE = "reply";

    /**
     * Lists built by the parsers through JSONUtils.resolveList. They stay null until the matching
     * request or parser first assigns them.
     */
    private ArrayList<HashMap<String, String>> webList;
    private ArrayList<HashMap<String, String>> plateList;
    private ArrayList<HashMap<String, String>> threadList;
    private ArrayList<HashMap<String, String>> poetList;
    private ArrayList<HashMap<String, String>> pageList;
    /**
     * Set to an empty map by login, logout, forum and the listing requests, then replaced from the
     * user data in the reply. A failed login leaves it null because resolveLogin returns null.
     */
    private HashMap<String,String> userData;

    /**
     * audioData holds the url, code and timelength of the last upload. poetData is shared by
     * resolveData and resolvePoetContent, so it holds the result of whichever of newThread,
     * replyThread, editThread or poetContent finished last.
     */
    private HashMap<String,String> audioData;
    private HashMap<String,String> poetData;


    /**
     * The constant names double as the method strings stored in method. onFinish turns its
     * argument back into a constant with valueOf, which throws IllegalArgumentException for any
     * name not listed here.
     */
    private enum Method { web, regist, login, logout, forum, subforum, forumdisplay, viewthread, newthread, reply,editthread_value,editthread, search, authorthread, authordisplay, upload };

    /**
     * Base constructor run by every other one. It sets the module name and service address and
     * starts web and the credentials as empty strings rather than null.
     */
    private Forum(){
        moduleName = MODULE_NAME;
        address = "http://forum-api.example/";
        web = "";
        userId = "";
        username = "";
        password = "";
    }



    /**
     * Copies only the credentials and the forum address. Context, mediaId, listeners and every
     * result field are not carried over, so the copy's lists start null.
     */
    public Forum(Forum forum){
        this();
        userId=forum.getUserId();
        username=forum.getUsername();
        password=forum.getPassword();
        web=forum.getForumAddress();
    }
    /**
     * Stores the given credentials, with the usename parameter assigned to username. The forum
     * address still starts empty and must be set separately.
     */
    public Forum(Context currentContext, int mediaId, String userId,String usename,String password){
        this(currentContext,mediaId);
        this.userId=userId;
        this.username=usename;
        this.password=password;
    }
    /**
     * Private helper constructor that records the context and mediaId after the base defaults are
     * applied.
     */
    private Forum(Context currentContext,int mediaId){
        this();
        this.currentContext=currentContext;
        this.mediaId=mediaId;
    }

    public String getForumAddress() {
        return web;
    }

    public void setForumAddress(String forumAddress) {
        this.web = forumAddress;
    }

    public String getUserId(){
        return userId;
    }

    public void setUserId(String userId){
        this.userId=userId;
    }

    public String getUsername(){
        return username;
    }

    public void setUsername(String username){
        this.username=username;
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String password){
        this.password=password;
    }

    public ArrayList<HashMap<String,String>> getWebList(){
        return webList;
    }

    public ArrayList<HashMap<String,String>> getPlateList(){
        return plateList;
    }

    public ArrayList<HashMap<String,String>> getThreadList(){
        return threadList;
    }

    public ArrayList<HashMap<String,String>> getPoetList(){
        return poetList;
    }

    public ArrayList<HashMap<String,String>> getPageList(){
        return pageList;
    }

    public HashMap<String,String> getUserData(){
        return userData;
    }


    /**
     * Routes the reply text to the parser for the finished method. regist and logout have no case,
     * so their replies are not parsed here, but their listeners are still notified. Parsers report
     * problems by setting errorCode and errorMessage rather than by returning a value.
     */
    @Override
    public void onFinish(String method, String data){
        Log.i("forumlogin", "forum onfinish method:" + method);
        switch(Method.valueOf(method)){
            case login:
                userData=resolveLogin(data);
                break;
            case forum:
            case subforum:
                resolveForum(data);
                break;
            case forumdisplay:
            case search:
            case authordisplay:
                resolveForumDisplay(data);
                break;
            case viewthread:
            case authorthread:
                resolveViewThread(data);
                break;
            case newthread:
            case editthread:
            case reply:
                resolveData(data);
                break;
            case web:
                resolveWeb(data);
                break;

            case upload:
                resolveAudioData(data);
                break;
            case editthread_value:
                resolvePoetContent(data);
                break;
        }

        // Runs after the matching parser has stored its results, so a listener reading the getters
        // sees data from this reply.
        sendMessage(method);
    }

    /**
     * Every request starts from this string: the base parameters from Module2 followed by w
     * carrying the forum address.
     */
    @Override
    protected String fixParams() {
        String params = super.fixParams();
        params += encodeParam(KEY_PARAM_WEB, web, true, WEB_ERROR);

        return params;
    }

    /**
     * Fetches the list of forum sites. resolveWeb empties webList again before parsing, so a
     * failed reply leaves it empty rather than null.
     */
    public void web(Context currentContext, ResultListener listener){
        webList=new ArrayList<HashMap<String,String>>();
        getWebData(currentContext,"",Method.web,listener);
    }

    /**
     * Sends un, pw, pw_q and em together. If encodeParams reports failure, the method returns
     * before any request is sent.
     */
    public void register(Context currentContext,String username,String password,String qPassword, String email, ResultListener listener){
        addListener(method = Method.regist.name(), listener);
        StringBuffer params=new StringBuffer();
        String[] putParams = { PARAM_USERNAME, PARAM_PASSWORD, PARAM_CONFIRM_PASSWORD, PARAM_EMAIL };
        String[] inputs = { username, password, qPassword, email };
        // encodeParams fills params in place and returns false when any input is rejected.
        if(!encodeParams(putParams, inputs, false, params)){
            return;
        }
        getWebData(currentContext,params.toString(),Method.regist,listener);
    }

    /**
     * The username and password arguments shadow the fields and are only encoded into the request;
     * the stored credentials are not changed. The log line shows the uid field next to the
     * argument username.
     */
    public void login(Context currentContext, String username, String password, ResultListener listener){
        addListener(method = Method.login.name(), listener);
        Log.i("forumlogin", "uid"+userId+" username" + username);
        // Emptied before sending. The reply then replaces it through resolveLogin, with null on
        // failure.
        userData=new HashMap<String,String>();
        StringBuffer params = new StringBuffer();
        String[] putParams = { PARAM_USERNAME, PARAM_PASSWORD };
        String[] inputs = { username, password };
        if (!encodeParams(putParams, inputs, false, params)) {
            return;
        }
        Log.i("forumlogin", "login method");
        getWebData(currentContext,params.toString(),Method.login,listener);
    }

    /**
     * Clears the local user data before the request. Its reply has no parser case in onFinish.
     */
    public void logout(Context currentContext, ResultListener listener){
        userData=new HashMap<String,String>();
        getWebData(currentContext,"",Method.logout,listener);
    }

    /**
     * Loads the top-level plates. The user map is reset because resolveForum refills it only when
     * the reply carries a user object.
     */
    public void forum(Context currentContext,ResultListener listener){
        plateList=new ArrayList<HashMap<String,String>>();
        userData=new HashMap<String,String>();
        getWebData(currentContext,"",Method.forum,listener);
    }

    /**
     * Same flow as forum, but scoped to one plate id, fid.
     */
    public void subforum(Context currentContext,String fid,ResultListener listener){
        addListener(method = Method.subforum.name(), listener);
        plateList=new ArrayList<HashMap<String,String>>();
        String params = encodeParam(KEY_FID, fid, false, "论坛板块id为空。");
        // An empty result from encodeParam is treated as a rejected value. The call stops here and
        // nothing is sent.
        if (params.equals("")) {
            return;
        }
        getWebData(currentContext,params,Method.subforum,listener);
    }

    /**
     * The keyword is required; the page is optional. Its reply is parsed by resolveForumDisplay
     * into threadList and pageList.
     */
    public void search(Context currentContext,String keywords,String pageId,ResultListener listener){
        addListener(method = Method.search.name(), listener);
        threadList=new ArrayList<HashMap<String,String>>();
        pageList=new ArrayList<HashMap<String,String>>();
        String params = encodeParam(KEY_KEYWORD, keywords, false, "搜索关键词为空。");
        if (params.equals("")) {
            return;
        }
        // The pageid parameter is appended only for a non-empty page, so a first search with
        // pageId null sends just the keyword.
        if(pageId!=null&&!pageId.equals("")){
            String id = encodeParam(KEY_PAGE_ID, pageId, true, "页码为空。");
            params += id;
        }
        getWebData(currentContext,params,Method.search,listener);
    }

    /**
     * Lists the threads of one plate. Unlike search, the page parameter is always appended, and
     * its encode result is not checked.
     */
    public void forumDisplay(Context currentContext,String fid,String pageId,ResultListener listener){
        addListener(method = Method.forumdisplay.name(), listener);
        threadList=new ArrayList<HashMap<String,String>>();
        pageList=new ArrayList<HashMap<String,String>>();
        userData=new HashMap<String,String>();
        String params = encodeParam(KEY_FID, fid, false, "论坛板块id为空。");
        if (params.equals("")) {
            return;
        }
        String id = encodeParam(KEY_PAGE_ID, pageId, true, "页码id为空或编码页码id时发生错误。");
        String content=params;
        content+=id;
        getWebData(currentContext,content,Method.forumdisplay,listener);
    }

    /**
     * Loads the posts of one thread. resolveViewThread fills poetList and adds the thread's title,
     * tid and fid to each post.
     */
    public void viewThread(Context currentContext,String tid,String pageId,ResultListener listener){
        addListener(method = Method.viewthread.name(), listener);
        poetList=new ArrayList<HashMap<String,String>>();
        pageList=new ArrayList<HashMap<String,String>>();
        userData=new HashMap<String,String>();
        String params = encodeParam(KEY_TID, tid, false, "论坛主题id为空。");
        if (params.equals("")) {
            return;
        }
        String id = encodeParam(KEY_PAGE_ID, pageId, true, "页码id为空或编码页码id时发生错误。");
        String content=params;
        content+=id;
        getWebData(currentContext,content,Method.viewthread,listener);
    }

    /**
     * Both tid and authorid are required and checked in that order; the first empty one stops the
     * call. The reply is parsed like viewThread.
     */
    public void authorThread(Context currentContext,String tid,String authorId,String pageId,ResultListener listener){
        addListener(method = Method.authorthread.name(), listener);
        poetList=new ArrayList<HashMap<String,String>>();
        pageList=new ArrayList<HashMap<String,String>>();
        userData=new HashMap<String,String>();
        String tParams = encodeParam(KEY_TID, tid, false, "帖子id为空。");
        if (tParams.equals("")) {
            return;
        }
        String aParams = encodeParam(KEY_AUTHORID, authorId, false, "作者id为空。");
        if (aParams.equals("")) {
            return;
        }
        String params=tParams;
        params+=aParams;

        String id = encodeParam(KEY_PAGE_ID, pageId, true, "页码id为空或编码页码id时发生错误。");
        String content=params;
        content+=id;
        getWebData(currentContext,content,Method.authorthread,listener);
    }

    /**
     * The reply goes to resolveForumDisplay, so the results arrive in threadList and pageList.
     */
    public void authorDisplay(Context currentContext,String authorId,String type,String pageId,ResultListener listener){
        addListener(method = Method.authordisplay.name(), listener);
        poetList=new ArrayList<HashMap<String,String>>();
        pageList=new ArrayList<HashMap<String,String>>();
        userData=new HashMap<String,String>();
        String params = encodeParam(KEY_AUTHORID, authorId, false, "作者id为空。");
        if (params.equals("")) {
            return;
        }

        // Normalizes type: null, empty, or any value other than thread or reply is sent as thread.
        // For example, "all" becomes "thread".
        if(type==null||type.equals("")||(!type.equals(THREAD_TYPE)&&!type.equals(REPLY_TYPE))){
            type=THREAD_TYPE;
        }
        params+=encodeParam(KEY_TYPE, type, true, "类型为空。");

        String id = encodeParam(KEY_PAGE_ID, pageId, true, "页码id为空或编码页码id时发生错误。");
        String content=params;
        content+=id;
        getWebData(currentContext,content,Method.authordisplay,listener);
    }

    /**
     * Bypasses getWebData, so it sets the context, method and listener itself. It passes
     * parameters and content as two separate strings to send. fid, subject and message are checked
     * in that order; the first rejected one stops the call before sending.
     */
    public void newThread(Context currentContext,String fid,String subject,String message,ResultListener listener){
        this.currentContext = currentContext;
        method = Method.newthread.name();
        addListener(method, listener);
        // fixParams is called here directly because getWebData, which normally adds it, is not
        // used.
        String params = fixParams();
        String fidParam = encodeParam(KEY_FID, fid, false, "论坛板块id为空。");
        if (fidParam.equals("")) {
            return;
        }
        params+=fidParam;
        // Subject and message go into the separate content string, not the parameter string.
        String content="";
        String subjectParam = encodeParam(KEY_SUBJECT, subject, false, "帖子主题为空。");
        if (subjectParam.equals("")) {
            return;
        }
        content+=subjectParam;
        String messageParam = encodeParam(KEY_MESSAGE, message, false, "帖子正文为空。");
        if (messageParam.equals("")) {
            return;
        }
        content+=messageParam;
        send(params,content);
    }

    /**
     * Only tid and message can stop the call. The subject result is appended without a check, so
     * an empty subject is still sent.
     */
    public void replyThread(Context currentContext,String tid,String subject,String message,ResultListener listener){
        this.currentContext = currentContext;
        method = Method.reply.name();
        addListener(method, listener);
        String params = fixParams();
        String tidParam = encodeParam(KEY_TID, tid, false, "板块id为空。");
        if (tidParam.equals("")) {
            return;
        }
        params+=tidParam;
        // Unlike newThread, the subject goes into the parameter string rather than the content
        // string.
        params+=encodeParam(KEY_SUBJECT, subject, true, "回复主题为空。");
        String messageParam = encodeParam(KEY_MESSAGE, message, false, "回复正文为空。");
        if (messageParam.equals("")) {
            return;
        }
        String content="";
        content+=messageParam;
        Log.i("replayforum","reply method");
        send(params,content);
    }

    /**
     * tid and pid go into the parameters, subject and message into the content. All four are
     * checked in that order, and the subject is checked even though it is encoded with the flag
     * true.
     */
    public void editThread(Context currentContext,String tid,String pid,String subject,String message,ResultListener listener){
        this.currentContext = currentContext;
        method = Method.editthread.name();
        addListener(method, listener);
        String params = fixParams();
        String tidParam = encodeParam(KEY_TID, tid, false, "论坛主题id为空。");
        if (tidParam.equals("")) {
            return;
        }
        params+=tidParam;
        String pidParam = encodeParam(KEY_PID, pid, false, "论坛帖子id为空。");
        if (pidParam.equals("")) {
            return;
        }
        params+=pidParam;
        // Checked here even though it uses the flag that replyThread leaves unchecked.
        String subjectParam = encodeParam(KEY_SUBJECT, subject, true, "帖子主题为空。");
        if (subjectParam.equals("")) {
            return;
        }
        String content="";
        content+=subjectParam;
        String messageParam = encodeParam(KEY_MESSAGE, message, false, "帖子正文为空。");
        if (messageParam.equals("")) {
            return;
        }
        content+=messageParam;
        send(params,content);
    }

    /**
     * Fetches the current subject and message of one post, for editing. The editthread_value
     * method routes the reply to resolvePoetContent. If encodeParams fails, the method returns
     * before getWebData, so no listener is registered and method is not updated.
     */
    public void poetContent(Context currentContext,String tid,String pid, ResultListener listener){
        poetData=new HashMap<String,String>();
        StringBuffer stringBuffer=new StringBuffer();
        String[] param=new String[]{KEY_TID, KEY_PID};
        String[] content=new String[]{tid, pid};
        if(!encodeParams(param,content,true,stringBuffer)){
            return;
        }
        String data=stringBuffer.toString();
        getWebData(currentContext,data,Method.editthread_value,listener);
    }

    /**
     * Uploads an audio file with its length. An empty path is rejected locally: errorCode 2 is set
     * and the listener is notified at once, with no request sent.
     */
    public void upload(Context currentContext,String filePath,int timeLength,ResultListener listener){
        audioData=new HashMap<String,String>();
        this.currentContext=currentContext;
        method=Method.upload.name();
        addListener(method,listener);
        if(filePath==null||filePath.equals("")){
            errorMessage="文件路径为空。";
            errorCode=2;
            sendMessage(method);
            return;
        }
        String param=fixParams();
        // The length is appended as plain decimal text without encodeParam. For example, 30 adds
        // "&timelength=30".
        param+="&timelength="+timeLength;
        send(param, new File(filePath));
    }


    /**
     * Shared path for requests without a body. It records the method name and context, registers
     * the listener under that name, then puts fixParams in front of the request data. For example,
     * subforum sends the fixParams result followed by its encoded fid parameter.
     */
    private void getWebData(Context currentContext,String data,Method method,ResultListener listener){
        this.method=method.name();
        this.currentContext=currentContext;
        addListener(this.method,listener);
        // Without this step, the concatenation below would add the text "null" to the request.
        if(data==null){
            data="";
        }
        data=fixParams()+data;
        // request parameters may carry credentials, so only the method is logged
        Log.i("forumlogin","fixed data for:"+this.method);
        send(data,false);
    }

    /**
     * Uses the parse sequence shared by the other parsers. resolveErrorCode sets errorCode from
     * the reply, and any nonzero value stops parsing. A reply with no JSON object or no list then
     * gets errorCode 1.
     */
    private void resolveForum(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        JSONArray list=JSONUtils.resolveJSONArray(json,KEY_LIST);
        if(list==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        HashMap<String,String> map=new HashMap<String,String>();
        // In this pairing, fid is paired with the url key, while the other entries are paired with
        // their own names.
        map.put(KEY_NAME, KEY_NAME);
        map.put(KEY_FID, KEY_URL);
        map.put(KEY_SUBFORUM, KEY_SUBFORUM);
        map.put(KEY_TYPE, KEY_TYPE);
        plateList=JSONUtils.resolveList(list,map);
        // The user object is optional. Without it, userData stays the empty map that the request
        // set.
        JSONObject user=JSONUtils.resolveJSONObject(json,KEY_USER);
        if(user!=null){
            userData=resolveUserData(user);
        }
    }

    /**
     * Returns null on any failure, which onFinish stores in userData. Unlike the other parsers, it
     * reads the user fields from the top level of the reply.
     */
    private HashMap<String,String> resolveLogin(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return null;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorMessage="返回数据中没有json文本。";
            errorCode=1;
            return null;
        }

        return resolveUserData(json);
    }

    /**
     * Shared by forumdisplay, search and authordisplay. Each thread entry gets name, tid and
     * requrl, with requrl paired with the url key.
     */
    private void resolveForumDisplay(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        JSONArray list=JSONUtils.resolveJSONArray(json,KEY_LIST);
        if(list==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        HashMap<String,String> map=new HashMap<String,String>();
        map.put(KEY_NAME, KEY_NAME);
        map.put(KEY_REQURL, KEY_URL);
        map.put(KEY_TID, KEY_TID);
        threadList=JSONUtils.resolveList(list,map);
        // A reply without a pager array leaves pageList as the request left it.
        resolvePager(json);
        JSONObject user=JSONUtils.resolveJSONObject(json,KEY_USER);
        if(user!=null){
            userData=resolveUserData(user);
        }
    }

    /**
     * After the general list mapping, each post is enriched with thread-level fields and its own
     * links.
     */
    private void resolveViewThread(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        JSONArray list=JSONUtils.resolveJSONArray(json,KEY_LIST);
        if(list==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        HashMap<String,String> map=new HashMap<String,String>();
        map.put(KEY_PID, KEY_PID);
        map.put(KEY_FLOOR, KEY_FLOOR);
        map.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
        map.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
        map.put(KEY_MESSAGE, KEY_MESSAGE);
        map.put(KEY_CREATE_TIME,KEY_CREATE_TIME);
        map.put(KEY_ISAUDIO,KEY_ISAUDIO);
        map.put(KEY_MUSIC,KEY_MUSIC);
        map.put(KEY_TEXT,KEY_TEXT);
        map.put(KEY_ISEDIT,KEY_ISEDIT);
        poetList=JSONUtils.resolveList(list,map);
        String title=JSONUtils.resolveString(json,KEY_TITLE);
        String tid=JSONUtils.resolveString(json,KEY_TID);
        String fid=JSONUtils.resolveString(json,KEY_FID);
        // Posts are matched to list elements by position, which assumes resolveList returns one
        // map per element in the same order.
        if (poetList != null && !poetList.isEmpty()) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject object = JSONUtils.resolveJSONObject(list, i);
                HashMap<String, String> poet = poetList.get(i);
                poet.put(KEY_TITLE, title);
                poet.put(KEY_TID, tid);
                poet.put(KEY_FID, fid);
                // A null element or a missing link array still sets link_count to "0". Callers can
                // therefore always read the count before looping over links.
                if (object == null) {
                    poet.put(KEY_LINK_COUNT, "0");
                } else {
                    JSONArray array = JSONUtils.resolveJSONArray(object, KEY_LINK);
                    if (array == null) {
                        poet.put(KEY_LINK_COUNT, "0");
                    } else {
                        poet.put(KEY_LINK_COUNT, array.length() + "");
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject linkObject = JSONUtils.resolveJSONObject(array, j);
                            poet.put(KEY_LINK_NAME + j, JSONUtils.resolveString(linkObject, KEY_NAME));
                            poet.put(KEY_LINK_HREF + j, JSONUtils.resolveString(linkObject, KEY_HREF));
                        }
                    }
                }
            }
        }
        // Page links and the optional user map are read the same way as in resolveForumDisplay.
        resolvePager(json);
        JSONObject user=JSONUtils.resolveJSONObject(json,KEY_USER);
        if(user!=null){
            userData=resolveUserData(user);
        }
    }

    /**
     * Parses the site list into name, web (paired with url), supperregist, supperlogin and
     * audiothread.
     */
    private void resolveWeb(String data){
        // Reset before the error check, so any failure leaves an empty list for the getter.
        webList=new ArrayList<HashMap<String,String>>();
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorMessage="返回数据中没有json文本。";
            errorCode=1;
            return;
        }
        JSONArray list=JSONUtils.resolveJSONArray(json,KEY_LIST);
        if(list==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        HashMap<String,String> map=new HashMap<String,String>();
        map.put(KEY_NAME, KEY_NAME);
        map.put(KEY_WEB, KEY_URL);
        map.put(KEY_SUPPER_REGIST, KEY_SUPPER_REGIST);
        map.put(KEY_SUPPER_LOGIN, KEY_SUPPER_LOGIN);
        map.put(KEY_AUDIO_THREAD, KEY_AUDIO_THREAD);
        webList=JSONUtils.resolveList(list,map);
    }

    /**
     * Parses the replies to newthread, editthread and reply. It stores title, fid, tid and pageid,
     * which identify where the post landed.
     */
    private void resolveData(String data){
        // Replaced before the error check, so a failed reply leaves poetData empty instead of
        // holding an earlier result.
        poetData=new HashMap<String,String>();
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorCode=1;
            errorMessage="返回数据中没有json文本。";
            return;
        }
        poetData.put(KEY_TITLE,JSONUtils.resolveString(json,KEY_TITLE));
        poetData.put(KEY_FID, JSONUtils.resolveString(json, KEY_FID));
        poetData.put(KEY_TID, JSONUtils.resolveString(json, KEY_TID));
        poetData.put(KEY_PAGE_ID, JSONUtils.resolveString(json, KEY_PAGE_ID));
    }

    /**
     * Builds pageList from the pager array: pageName comes from name and pageId from url.
     */
    private void resolvePager(JSONObject json){
        JSONArray pager=JSONUtils.resolveJSONArray(json,KEY_PAGER);
        if(pager==null){
            return;
        }
        HashMap<String,String> map=new HashMap<String,String>();
        map.put(KEY_PAGE_NAME, KEY_NAME);
        map.put(KEY_PAGEID, KEY_URL);
        pageList=JSONUtils.resolveList(pager,map);
    }

    /**
     * The result fields sit under a nested data object. audioData is replaced only when parsing
     * succeeds; otherwise it keeps the empty map set by upload.
     */
    private void resolveAudioData(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorMessage="生成的json对象为空。";
            errorCode=1;
            return;
        }
        // A reply that parses but has no data object is treated the same as one with no JSON, with
        // errorCode 1.
        JSONObject dataObject=JSONUtils.resolveJSONObject(json,KEY_DATA);
        if(dataObject==null){
            errorMessage="生成的json对象为空。";
            errorCode=1;
            return;
        }

        HashMap<String,String> dataMap=new HashMap<String,String>();
        dataMap.put(KEY_URL,JSONUtils.resolveString(dataObject,KEY_URL));
        dataMap.put(KEY_CODE,JSONUtils.resolveString(dataObject,KEY_CODE));
        dataMap.put(KEY_LENGTH,JSONUtils.resolveString(dataObject,KEY_LENGTH));
        audioData=dataMap;

    }

    /**
     * Fills poetData with tid, pid, subject and message for the edit form. On failure poetData
     * stays the empty map set by poetContent.
     */
    private void resolvePoetContent(String data){
        resolveErrorCode(data);
        if(errorCode!=0){
            return;
        }
        JSONObject json=JSONUtils.createJSONObject(data);
        if(json==null){
            errorMessage="返回数据为空。";
            errorCode=1;
            return;
        }
        HashMap<String,String> dataMap=new HashMap<String,String>();
        dataMap.put(KEY_TID,JSONUtils.resolveString(json,KEY_TID));
        dataMap.put(KEY_PID,JSONUtils.resolveString(json,KEY_PID));
        dataMap.put(KEY_SUBJECT,JSONUtils.resolveString(json,KEY_SUBJECT));
        dataMap.put(KEY_MESSAGE,JSONUtils.resolveString(json,KEY_MESSAGE));
        poetData=dataMap;
    }

        /**
         * Shared by resolveLogin, which passes the whole reply, and by the list parsers, which
         * pass the nested user object. The resulting map holds cookie, forumhash, web, uid,
         * username and img.
         */
        private HashMap<String,String> resolveUserData(JSONObject json){
        HashMap<String,String> user=new HashMap<String,String>();
        user.put(KEY_COOKIE,JSONUtils.resolveString(json,KEY_COOKIE));
        user.put(KEY_FORUM_HASH,JSONUtils.resolveString(json,KEY_FORUM_HASH));
        user.put(KEY_WEB,JSONUtils.resolveString(json,KEY_WEB));
        user.put(KEY_UID,JSONUtils.resolveString(json,KEY_UID));
        user.put(KEY_USERNAME,JSONUtils.resolveString(json,KEY_USERNAME));
        user.put(KEY_IMG,JSONUtils.resolveString(json,KEY_IMG));
        return user;
    }

    /**
     * Result of the last upload: url, code and timelength, or an empty map after a failed one.
     */
    public HashMap<String,String> getAudioData(){
        return audioData;
    }
    /**
     * Result of the last post, edit, reply or poetContent request, depending on which reply was
     * parsed last.
     */
    public HashMap<String,String> getPoetData(){
        return poetData;
    }

}
