/*
 * Sends requests that manage a user's music favourites: playlists (the tag item) and the songs in
 * them, with add, delete, edit and list operations. Each public request method stores the context
 * and method name and registers the listener under that name. It then takes a base query from
 * fixParams, which this class extends with a fixed type parameter, checks each argument, appends
 * it URL-encoded, and calls send. A failed check sets errorCode 2 and a message, then calls
 * sendMessage instead of sending. Replies reach onFinish, which fills myList for list requests or
 * stores the returned playlist id, both read later through the getters. method, item and the
 * results are instance fields, so a later call overwrites what an earlier one set.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音乐类收藏
 * 
 *
 */
public class MusicFavorite extends Module2{

    /** 收藏项 */
    public static final String KEY_FAVORITE_ID          = "favId";          // 收藏id
    /**
     * In resolveMyList each of these names is paired with an identical string, e.g. KEY_ALBUM_NAME
     * with "albumName", so callers read entries of getMyList by these constants.
     */
    public static final String KEY_ALBUM_NAME           = "albumName";      // 专辑名称
    public static final String KEY_ALBUM_ID             = "albumId";        // 专辑id
    public static final String KEY_AUTHOR_NAME          = "authorName";     // 作者名称
    public static final String KEY_AUTHOR_ID            = "authorId";       // 作者id
    public static final String KEY_SONG_NAME            = "songName";       // 音乐名称
    public static final String KEY_SONG_ID              = "songId";         // 音乐id
    public static final String KEY_PROGRESS             = "progress";       // 进度
    public static final String KEY_LYRICS_ID            = "lrcId";          // 歌词id
    public static final String KEY_TAG_NAME             = "tagName";        // 列表名称
    public static final String KEY_WEB_NAME             = "webname";        // 网站名称
    public static final String KEY_WEB                  = "web";            // 网站信息
    public static final String KEY_TIME                 = "time";           // 时间
    public static final String KEY_TAG_ID               = "tagId";          // 列表id
    
    private static final String MODULE_NAME             = "favorite";       // 模块名称
    /**
     * fixParams appends this as type=music2 to every request this class builds.
     */
    private static final String TYPE_MUSIC              = "music2";         // 音乐收藏类型
    
    /**
     * Only read in resolveMyList, where it is paired with "type" for song records.
     */
    private static final String KEY_TYPE                = "type";           // 类型  
    
    /** 收藏类型 */
    public static final String PLAY_HISTORY = "-1";                         // 播放历史
    public static final String DEFAULT_FAVORITE = "0";                      // 默认收藏页
    
    /**
     * Each method name is both the key the listener is registered under and the value stored in
     * method; onFinish compares the finished method against METHOD_MY and METHOD_ADD only.
     */
    private static final String METHOD_ADD              = "add";            // 添加音乐/列表
    private static final String METHOD_DEL              = "del";            // 删除音乐/列表
    private static final String METHOD_EDIT             = "edit";           // 修改音乐/列表
    /**
     * Sent as the item query parameter; addTag and my also store it in the item field so the reply
     * can be parsed the right way.
     */
    private static final String ITEM_TAG                = "tag";            // 列表参数
    private static final String ITEM_SONG               = "song";           // 音乐参数
    private static final String METHOD_MY               = "my";             // 我的音乐/列表
    
    /**
     * Assigned only in onFinish, after an add reply while item is ITEM_TAG; resolveTag leaves it
     * as "" when the reply has an error code or no JSON.
     */
    private String tag = "";                                                // 添加列表返回的id
    /**
     * Stays null until my is first called; my replaces it with an empty list before any check, so
     * getMyList does not return the previous results while a request is pending.
     */
    private ArrayList<HashMap<String, String>> myList   = null;             // 我的收藏列表
    /**
     * Only addTag and my assign this; onFinish and resolveMyList read it to pick how a reply is
     * parsed.
     */
    private String item             = "";                                   // 添加/我的收藏回传的类型
    
    /**
     * 构造
     */
    private MusicFavorite()
    {
        // The base constructor runs first, so the module name, address and credentials set below
        // override whatever it set.
        super();
        
        this.moduleName = MODULE_NAME;
        this.address = "http://api.example/";
        // Credentials start empty; the public constructor overwrites all three.
        this.userId = "";
        this.username = "";
        this.password = "";
    }
    
    /**
     * 构造
     * @param context       上下文
     * @param mediaId       媒体id
     */
    private MusicFavorite(Context context, int mediaId)
    {
        this();
        
        // The public request methods each replace currentContext again with their own context
        // argument.
        this.currentContext = context;
        this.mediaId = mediaId;
    }
    
    /**
     * 构造
     * @param name          用户名
     * @param id            用户id
     * @param pwd           用户密码
     */
    public MusicFavorite(String name, String id, String pwd)
    {
        // Chaining to this() sets the module name and address before the credentials are stored.
        this();
        
        this.userId = id;
        this.username = name;
        this.password = pwd;
    }
    
    /**
     * 获取添加列表后返回的列表id
     * @return              id
     */
    public String getTagId()
    {
        // Returns "" until an add reply has been parsed while item was ITEM_TAG.
        return this.tag;
    }
    
    /**
     * 获取我的收藏列表
     * @return              列表
     */
    public ArrayList<HashMap<String, String>> getMyList()
    {
        // Returns null before the first call to my, and an empty list while its request is
        // outstanding.
        return this.myList;
    }
    
    /**
     * 添加列表
     * @param tagName       列表名称
     * @param webId         电台id
     * @param listener      结果监听
     */
    public void addTag(Context context, String webId, String tagName, ResultListener listener)
    {
        // The parameters come in the order context, webId, tagName, which differs from the javadoc
        // order.
        this.currentContext = context;
        this.method = METHOD_ADD;
        // The listener is registered before any check, so each early sendMessage(method) below has
        // a listener under the same name.
        this.addListener(method, listener);
        String url = this.fixParams();
        // A null or empty base query means nothing is sent; only sendMessage is called.
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // item must be set before send, because onFinish only parses a tag id from an add
            // reply while item equals ITEM_TAG.
            this.item = ITEM_TAG;
            url = url + "&item=" + URLEncoder.encode(item, "utf-8");
            
            // Parameters go on in the order item, tagname, web; e.g. tagName "Road trip" with
            // webId "3" adds "&item=tag&tagname=Road+trip&web=3", because URLEncoder turns a space
            // into "+".
            if ((tagName == null) || tagName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌单名称。";
                
                sendMessage(method);
                return;
            }
            url = url + "&tagname=" + URLEncoder.encode(tagName, "utf-8");
            
            if ((webId == null) || webId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少站点id。";
                sendMessage(method);
                return;
            }
            url = url + "&web=" + URLEncoder.encode(webId, "utf-8");
        }
        catch(Exception e)
        {
            // URLEncoder.encode with a named charset declares UnsupportedEncodingException; any
            // exception in the block is reported as errorCode 2 and nothing is sent.
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }
    
    /**
     * 添加收藏
     * @param tagId         列表id
     * @param webId         电台
     * @param songName      音乐名称
     * @param songId        音乐id
     * @param authorName    音乐作者名称,
     * @param authorId      音乐作者id
     * @param albumName     专辑名称
     * @param albumId       专辑id
     * @param lrcId         歌词id
     * @param progress      进度
     * @param listener      结果监听
     */
    public void addSong(Context context, String webId, 
                        String tagId, 
                        String albumName, String albumId, 
                        String authorName, String authorId, 
                        String songName, String songId, 
                        String lrcId, String progress, 
                        ResultListener listener)
    {
        this.currentContext = context;
        this.method = METHOD_ADD;
        this.addListener(method, listener);
        String url = this.fixParams();
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // The song item is sent here but not stored in the item field, so onFinish sees
            // whatever item the last addTag or my call left.
            url = url + "&item=" + URLEncoder.encode(ITEM_SONG, "utf-8");
            
            
            // 获取歌单id
            if ((tagId == null) || tagId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌单id。";
                sendMessage(method);
                return;
            }
            url = url + "&tagid=" + URLEncoder.encode(tagId, "utf-8");
            
            
            // 获取站点id
            if ((webId == null) || webId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少站点id。";
                sendMessage(method);
                return;
            }
            url = url + "&web=" + URLEncoder.encode(webId, "utf-8");
            
            // 获取专辑名称
            if ((albumName == null) || albumName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少专辑名称。";
                sendMessage(method);
                return;
            }
            url = url + "&albumname=" + URLEncoder.encode(albumName, "utf-8");
            
            // 获取专辑id
            if ((albumId == null) || albumId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少专辑id。";
                sendMessage(method);
                return;
            }
            url = url + "&albumid=" + URLEncoder.encode(albumId, "utf-8");
            
            // 获取歌手名称
            if ((authorName == null) || authorName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌手名称。";
                sendMessage(method);
                return;
            }
            url = url + "&authorname=" + URLEncoder.encode(authorName, "utf-8");
            
            // 获取歌手id
            if ((authorId == null) || authorId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌手id。";
                sendMessage(method);
                return;
            }
            url = url + "&authorid=" + URLEncoder.encode(authorId, "utf-8");
            
            // 获取歌词id
            if (lrcId == null)
            {
                this.errorCode = 2;
                this.errorMessage = "收藏内容的页码id为空。";
                sendMessage(method);
                return;
            }
            url = url + "&lrcid="+ URLEncoder.encode(lrcId, "utf-8");
            
            // 获取歌曲名称
            if ((songName == null) || songName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "收藏内容的文件名为空。";
                sendMessage(method);
                return;
            }
            url = url + "&songname=" + URLEncoder.encode(songName, "utf-8");
            
            // 获取歌曲id
            if ((songId == null) || songId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "收藏内容的文件id为空。";
                sendMessage(method);
                return;
            }
            url = url + "&songid=" + URLEncoder.encode(songId, "utf-8");
            
            // 获取进度
            if ((progress == null) || progress.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "收藏内容的进度为空。";
                sendMessage(method);
                return;
            }
            url = url + "&progress=" + URLEncoder.encode(progress, "utf-8");
            
            
            
        }
        catch(Exception e)
        {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }
    
    /**
     * 删除收藏
     * @param tagId         列表id,空字符串时按收藏id删除
     * @param favId         收藏id,当tag为空字符串时非空
     * @param bool          是否删除列表
     * @param listener      结果监听
     */
    public void delete(Context context, String tagId, String favId, boolean bool,
                        ResultListener listener)
    {
        this.currentContext = context;
        // The literal "del" equals METHOD_DEL.
        this.method = "del";
        this.addListener(method, listener);
        String url = this.fixParams();
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // bool chooses what is deleted: true sends item=tag, a whole playlist, and false sends
            // item=song. These fixed ASCII constants are appended without encoding.
            if (bool == true)
            {
                url = url + "&item=" + ITEM_TAG;
            }
            else
            {
                url = url + "&item=" + ITEM_SONG;
            }
            
            // An empty (not null) tagId means delete by favorite id: tagId "" with favId "17" adds
            // "&favid=17". Any other tagId goes to the else branch: "5" adds "&tagid=5" and favId
            // is ignored.
            if ((tagId != null) && tagId.equals(""))
            {
                if ((favId == null) || favId.equals(""))
                {
                    this.errorCode = 2;
                    this.errorMessage = "缺少收藏id。";
                    
                    sendMessage(method);
                    return;
                }
                else
                {
                    url = url + "&favid=" + URLEncoder.encode(favId, "utf-8");
                }
            }
            else
            {
                // Here "" was already handled above, so only a null tagId reaches the error; e.g.
                // tagId null always fails with code 2, whatever favId holds.
                if ((tagId == null) || tagId.equals(""))
                {
                    this.errorCode = 2;
                    this.errorMessage = "缺少歌单id。";
                    
                    sendMessage(method);
                    return;
                }
                url = url + "&tagid=" + URLEncoder.encode(tagId, "utf-8");
            }
        }
            
        catch(Exception e)
        {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }
    
    /**
     * 修改列表
     * @param tagId         列表id
     * @param tagName       列表名称
     * @param listener      结果监听
     */
    public void editTag(Context context, String tagId, String tagName, ResultListener listener)
    {
        this.currentContext = context;
        this.method = METHOD_EDIT;
        this.addListener(method, listener);
        String url = this.fixParams();
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // Both tagid and tagname are required and are appended in that order after item=tag.
            url = url + "&item=" + ITEM_TAG;

            if ((tagId == null) || tagId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌单id。";
                sendMessage(method);
                return;
            }
            url = url + "&tagid=" + URLEncoder.encode(tagId, "utf-8");
            
            if ((tagName == null) || tagName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌单名称。";
                sendMessage(method);
                return;
            }
            url = url + "&tagname=" + URLEncoder.encode(tagName, "utf-8");
        }
        catch(Exception e)
        {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }
    
    /**
     * 修改歌曲
     * @param tagId         列表id
     * @param favId         收藏id
     * @param songName       名称
     * @param authorName     作者名
     * @param listener      结果监听
     */
    public void editSong(Context context, String tagId, String favId, 
                            String songName, String authorName, ResultListener listener)
    {
        this.currentContext = context;
        this.method = METHOD_EDIT;
        this.addListener(method, listener);
        String url = this.fixParams();
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // All four values are required and are checked in the order tagid, songname,
            // authorname, favid; favId comes last even though it is the second parameter.
            url = url + "&item=" + ITEM_SONG;
            
            if ((tagId == null) || tagId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌单id。";
                sendMessage(method);
                return;
            }
            url = url + "&tagid=" + URLEncoder.encode(tagId, "utf-8");
            
            if ((songName == null) || songName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌曲名称。";
                sendMessage(method);
                return;
            }
            url = url + "&songname=" + URLEncoder.encode(songName, "utf-8");
            
            if ((authorName == null) || authorName.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少歌手名称。";
                sendMessage(method);
                return;
            }
            url = url + "&authorname=" + URLEncoder.encode(authorName, "utf-8");
            
            if ((favId == null) || favId.equals(""))
            {
                this.errorCode = 2;
                this.errorMessage = "缺少收藏id。";
                sendMessage(method);
                return;
            }
            url = url + "&favid=" + URLEncoder.encode(favId, "utf-8");
        }
        catch(Exception e)
        {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }
    
    /**
     * 我的收藏
     * @param tagId         空字符串读取列表，非空读取歌单
     * @param listener      结果监听
     */
    public void my(Context context, String tagId, ResultListener listener)
    {
        // myList is reset before validation, so a call that fails its checks still leaves an empty
        // list for getMyList.
        this.myList = new ArrayList<HashMap<String,String>>();
        
        this.currentContext = context;
        this.method = METHOD_MY;
        this.addListener(method, listener);
        String url = this.fixParams();
        if ((url == null) || url.equals(""))
        {
            sendMessage(method);
            return;
        }
        
        try
        {
            // tagId "" lists the playlists (item=tag with no tagid), a non-empty tagId lists the
            // songs of that playlist, and null fails with "missing playlist id".
            if ((tagId == null) || tagId.equals(""))
            {
                if ((tagId != null) && tagId.equals(""))
                {
                    this.item = ITEM_TAG;
                    url = url + "&item=" + item;
                }
                else
                {
                    this.errorCode = 2;
                    this.errorMessage = "缺少歌单id。";
                    
                    sendMessage(method);
                    return;
                }
            }
            else
            {
                // item must be ITEM_SONG before send so that resolveMyList uses the 14-field song
                // pairing for this reply.
                this.item = ITEM_SONG;
                url = url + "&item=" + item;
                url = url + "&tagid=" + URLEncoder.encode(tagId, "utf-8");
            }
        }
        catch(Exception e)
        {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            
            sendMessage(method);
            return;
        }
        
        send(url, false);
    }

    /**
     * Only list and add replies are parsed here. Other replies, such as del and edit, are only
     * passed on through sendMessage.
     */
    @Override
    public void onFinish(String method, String jsonString)
    {
        if (method.equals(METHOD_MY))
        {
            this.myList = resolveMyList(jsonString);
        }
        else if (method.equals(METHOD_ADD))
        {
            // For an add reply while item is not ITEM_TAG, tag keeps its previous value.
            if (item.equals(ITEM_TAG))
            {
                this.tag = resolveTag(jsonString);
            }
        }
        
        // Results are stored before sendMessage, so a listener woken by it can already read
        // getMyList and getTagId.
        sendMessage(method);
    }
    
    /**
     * Every request of this class gets "&type=music2" after the base parameters, before the
     * method-specific ones.
     */
    @Override
    protected String fixParams()
    {
        String url = super.fixParams();
        url += "&type=" + TYPE_MUSIC;
        
        return url;
    }
    
    /**
     * 解析我的收藏列表
     * @param jsonString            json字符串
     * @return                      列表
     */
    private ArrayList<HashMap<String, String>> resolveMyList(String jsonString)
    {
        // Returns an empty list when resolveErrorCode leaves a non-zero errorCode, when the reply
        // has no JSON object (errorCode becomes 1), or when it has no "list" array.
        ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String,String>>();
        
        this.resolveErrorCode(jsonString);
        if (errorCode != 0)
        {
            return myList;
        }
        
        JSONObject jsonObject = JSONUtils.createJSONObject(jsonString);
        if (jsonObject == null)
        {
            this.errorCode = 1;
            this.errorMessage = "返回数据中没有json文本。";
            
            return myList;
        }
        
        JSONArray array = JSONUtils.resolveJSONArray(jsonObject, "list");
        if (array == null)
        {
            return myList;
        }
        
        HashMap<String, String> process = new HashMap<String, String>();
        
        // item picks the pairing: song listings use 14 names (type, web, album, author, song,
        // progress, lyrics, favorite, time, tag and site name), while playlist listings use only
        // tagId, tagName and time.
        if (item.equals(ITEM_SONG))
        {
            process.put(KEY_TYPE, "type");

            process.put(KEY_WEB, "web");
            process.put(KEY_ALBUM_NAME, "albumName");
            process.put(KEY_ALBUM_ID, "albumId");
            process.put(KEY_AUTHOR_ID, "authorId");
            process.put(KEY_AUTHOR_NAME, "authorName");
            process.put(KEY_SONG_NAME, "songName");
            process.put(KEY_SONG_ID, "songId");
            process.put(KEY_PROGRESS, "progress");
            process.put(KEY_LYRICS_ID, "lrcId");
            process.put(KEY_FAVORITE_ID, "favId");
            process.put(KEY_TIME, "time");
            process.put(KEY_TAG_ID, "tagId");
            process.put(KEY_WEB_NAME, "webname");
        }
        else
        {
            process.put(KEY_TAG_ID, "tagId");
            process.put(KEY_TAG_NAME, "tagName");
            process.put(KEY_TIME, "time");
        }
        
        myList = JSONUtils.resolveList(array,  process);
        
        return myList;
    }
    
    /**
     * 解析tag
     * @param jsonString            json字符串
     * @return                      tagId
     */
    private String resolveTag(String jsonString)
    {
        // Returns "" on an error code or a reply without a JSON object; otherwise the string field
        // "tagId" of the reply.
        this.resolveErrorCode(jsonString);
        if (this.errorCode != 0)
        {
            return "";
        }
        
        JSONObject jsonObject = JSONUtils.createJSONObject(jsonString);
        if (jsonObject == null)
        {
            this.errorCode = 1;
            this.errorMessage = "返回数据中没有json文本。";
            
            return "";
        }
        
        return JSONUtils.resolveString(jsonObject, "tagId");
    }

}
