/*
 * Builds and sends requests to a favorites service for three operations: add, del and my. Each
 * public call stores the context and method name, registers the listener under that name, checks
 * user info, takes base parameters from fixParams, appends its own URL-encoded fields, then calls
 * send. An empty base string or a failed field check signals the listener through sendMessage
 * without sending, and a failed field check also sets errorCode and errorMessage. onFinish parses
 * the reply to my into myList, which filter narrows to one media type.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Favorite extends Module2 {

    /**
     * 所有收藏
     */
    public static final String ALL = "all";
    /**
     * 音频
     */
    public static final String TYPE_AUDIO = "audio";
    /**
     * 视频
     */
    public static final String TYPE_VIDEO = "video";
    public static final String KEY_TYPE = "type";
    public static final String KEY_WEB = "web";
    public static final String KEY_ALBUM_NAME = "albumName";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_PAGE_ID = "pageId";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_FILE_ID = "fileId";
    public static final String KEY_PROGRESS = "progress";
    /**
     * 是否喜欢
     */
    public static final String KEY_LOVE = "love";
    /**
     * 搁置收藏
     */
    public static final String KEY_MARK = "mark";
    /**
     * Value written under love or mark: add and my send 1, delete sends 0 under the same key.
     */
    private static final int FLAG_TRUE = 1;
    private static final int FLAG_FALSE = 0;
    private static final String MODULE_NAME = "favorite";
    private static final String METHOD_ADD = "add";
    private static final String METHOD_DEL = "del";
    private static final String METHOD_MY = "my";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_USER = "user";
    /**
     * Null until my() is first called; my() sets an empty list before sending, and onFinish
     * replaces it with the parsed rows.
     */
    private ArrayList<HashMap<String, String>> myList;

    /**
     * Fills the inherited request settings with this module's name and empty credentials; the
     * public constructor then overwrites the credentials.
     */
    private Favorite() {
        this.moduleName = MODULE_NAME;
        this.address = "http://api.example/";
        this.userId = "";
        this.username = "";
        this.password = "";
        this.myList = null;
    }

    private Favorite(Context context, int mediaId) {
        this();
        this.currentContext = context;
        this.mediaId = mediaId;
    }

    public Favorite(String username, String userId, String password) {
        this();
        this.username = username;
        this.userId = userId;
        this.password = password;
    }

    @Override
    public void onFinish(String method, String result) {
        // Only the reply to my is parsed; replies to add and del go straight to sendMessage under
        // their method name.
        if (method.equals(METHOD_MY))
            myList = resolveMyList(result);
        sendMessage(method);
    }

    public ArrayList<HashMap<String, String>> getMyList() {
        return myList;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 添加收藏
     * @param context 上下文
     * @param type 收藏类型
     * @param web  页面所在的站点
     * @param albumName 专辑名称
     * @param albumId 专辑id
     * @param pageId 页码id
     * @param fileName 文件名称
     * @param fileId 文件id
     * @param progress 进度
     * @param isLove 是否是喜欢的，如果不是则搁置
     * @param listener 监听事件
     */
    public void add(Context context, String type, String web, String albumName, String albumId, String pageId, String fileName,
                    String fileId, String progress, boolean isLove, ResultListener listener) {
        this.currentContext = context;
        this.method = METHOD_ADD;

        // The listener is registered before any check, so the early failures below still reach it
        // through sendMessage(method).
        addListener(method, listener);

        if (!checkUserInfo())
            return;

        String params = fixParams();
        // A null or empty base string stops the call; nothing here sets errorCode, only the
        // listener is signalled.
        if (params == null || params.equals("")) {
            sendMessage(method);
            return;
        }

        try {
            // Fields are checked in order and the first failure stops the call; only audio and
            // video pass, so ALL is rejected.
            if (type == null || !(type.equals(TYPE_AUDIO) || type.equals(TYPE_VIDEO))) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏类型错误。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_TYPE + "=" + URLEncoder.encode(type, "utf-8"));

            if (web == null || web.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的站点为空。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_WEB + "=" + URLEncoder.encode(web, "utf-8"));

            if (albumName == null || albumName.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的专辑名称为空。";
                sendMessage(method);
                return;
            }
            // The names albumname, albumid, filename and fileid are written literally in
            // lowercase, while type, web, pageId and progress use the KEY constants, e.g.
            // "&type=audio&web=s&albumname=n&albumid=7&pageId=2".
            params += ("&albumname" + "=" + URLEncoder.encode(albumName, "utf-8"));

            if (albumId == null || albumId.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的专辑id为空。";
                sendMessage(method);
                return;
            }
            params += ("&albumid" + "=" + URLEncoder.encode(albumId, "utf-8"));

            // Only null is rejected here; an empty page id is sent as "pageId=".
            if (pageId == null) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的页码id为空。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_PAGE_ID + "=" + URLEncoder.encode(pageId, "utf-8"));


            if (fileName == null || fileName.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的文件名为空。";
                sendMessage(method);
                return;
            }
            params += ("&filename" + "=" + URLEncoder.encode(fileName, "utf-8"));


            if (fileId == null || fileId.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的文件id为空。";
                sendMessage(method);
                return;
            }
            params += ("&fileid" + "=" + URLEncoder.encode(fileId, "utf-8"));


            if (progress == null || progress.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的文件id为空。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_PROGRESS + "=" + URLEncoder.encode(progress, "utf-8"));

            // isLove picks the key: true sends love=1, false sends mark=1.
            if (isLove)
                params += ("&" + KEY_LOVE + "=" + FLAG_TRUE);
            else
                params += ("&" + KEY_MARK + "=" + FLAG_TRUE);

        } catch (Exception e) {
            // URLEncoder.encode with a named charset declares an encoding exception; any exception
            // in the block is reported as an encoding error and nothing is sent.
            errorCode = ERROR_CODE_ENCODE_EXCEPTION;
            errorMessage = "编码参数时发生错误。";
            sendMessage(method);
            return;
        }

        // Reached only when every field has passed its check.
        send(params, false);
    }

    /**
     * 删除收藏
     * @param context 上下文
     * @param type 收藏类型
     * @param web  页面所在的站点
     * @param albumId 专辑id
     * @param isLove 是否是喜欢的，如果不是则搁置
     * @param listener 监听事件
     */
    public void delete(Context context, String type, String web, String albumId, boolean isLove, ResultListener
            listener) {
        this.currentContext = context;
        this.method = METHOD_DEL;

        addListener(method, listener);

        if (!checkUserInfo())
            return;

        String params = fixParams();
        if (params == null || params.equals("")) {
            sendMessage(method);
            return;
        }

        try {
            if (type == null || !(type.equals(TYPE_AUDIO) || type.equals(TYPE_VIDEO))) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏类型错误。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_TYPE + "=" + URLEncoder.encode(type, "utf-8"));

            if (web == null || web.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的站点为空。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_WEB + "=" + URLEncoder.encode(web, "utf-8"));


            if (albumId == null || albumId.equals("")) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏内容的专辑id为空。";
                sendMessage(method);
                return;
            }
            params += ("&albumid" + "=" + URLEncoder.encode(albumId, "utf-8"));

            // The item is identified only by type, web and albumId; the flag goes out as 0 under
            // love or mark, the same key add used to set it.
            if (isLove)
                params += ("&" + KEY_LOVE + "=" + FLAG_FALSE);
            else
                params += ("&" + KEY_MARK + "=" + FLAG_FALSE);

        } catch (Exception e) {
            errorCode = ERROR_CODE_ENCODE_EXCEPTION;
            errorMessage = "编码参数时发生错误。";
            sendMessage(method);
            return;
        }

        send(params, false);
    }

    /**
     * 我的收藏
     * @param context 上下文
     * @param type 收藏类型
     * @param isLove 是否是喜欢的，如果不是则搁置
     * @param listener 监听事件
     */
    public void my(Context context, String type, boolean isLove, ResultListener listener) {
        // Reset before the checks, so getMyList returns an empty list, not the previous one, while
        // a request is pending or after a failed check.
        this.myList = new ArrayList<HashMap<String, String>>();
        this.currentContext = context;
        this.method = METHOD_MY;

        addListener(method, listener);

        if (!checkUserInfo())
            return;

        String params = fixParams();
        if (params == null || params.equals("")) {
            sendMessage(method);
            return;
        }

        try {
            // Same type check as add; the ALL constant does not pass.
            if (type == null || !(type.equals(TYPE_AUDIO) || type.equals(TYPE_VIDEO))) {
                errorCode = ERROR_CODE_PARAM_EMPTY;
                errorMessage = "收藏类型错误。";
                sendMessage(method);
                return;
            }
            params += ("&" + KEY_TYPE + "=" + URLEncoder.encode(type, "utf-8"));

            if (isLove)
                params += ("&" + KEY_LOVE + "=" + FLAG_TRUE);
            else
                params += ("&" + KEY_MARK + "=" + FLAG_TRUE);

        } catch (Exception e) {
            errorCode = ERROR_CODE_ENCODE_EXCEPTION;
            errorMessage = "编码参数时发生错误。";
            sendMessage(method);
            return;
        }

        send(params, false);
    }

    /**
     * 从返回的所有收藏列表中筛选响应的类型
     * @param type 收藏类型
     * @return 列表为空或类型错误时为null，否则是找到的列表
     */
    public ArrayList<HashMap<String, String>> filter(String type) {
        // Returns null, not an empty list, when there is nothing to filter or the type is neither
        // audio nor video; a known type with no matches gives an empty list.
        if (myList == null || myList.isEmpty())
            return null;

        if (!(type.equals(TYPE_AUDIO) || type.equals(TYPE_VIDEO)))
            return null;

        ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();

        for (HashMap<String, String> item : myList) {
            // Compares the type field of each parsed row, e.g. filter("video") over rows audio,
            // video, video returns the last two.
            if (item.get(KEY_TYPE).equals(type))
                newList.add(item);
        }

        return newList;
    }

    private ArrayList<HashMap<String, String>> resolveMyList(String result) {
        ArrayList<HashMap<String, String>> List = new ArrayList<HashMap<String, String>>();

        // resolveErrorCode reads the reply first; a nonzero errorCode afterwards returns an empty
        // list, which onFinish stores in myList.
        resolveErrorCode(result);
        if (errorCode != 0)
            return List;

        JSONObject json = JSONUtils.createJSONObject(result);
        if (json == null) {
            // Reply text that does not parse as a JSON object is reported as error code 1.
            errorCode = 1;
            errorMessage = "返回数据中没有json文本。";
            return List;
        }

        JSONArray array = JSONUtils.resolveJSONArray(json, "list");
        // A reply without a "list" array gives an empty list and no error.
        if (array != null) {
            // Each of the twelve field names maps to itself, and the map goes with the array to
            // JSONUtils.resolveList to build the rows.
            HashMap<String, String> keyMap = new HashMap<String, String>();
            keyMap.put(KEY_TYPE, KEY_TYPE);
            keyMap.put(KEY_WEB, KEY_WEB);
            keyMap.put(KEY_ALBUM_NAME, KEY_ALBUM_NAME);
            keyMap.put(KEY_ALBUM_ID, KEY_ALBUM_ID);
            keyMap.put(KEY_PAGE_ID, KEY_PAGE_ID);
            keyMap.put(KEY_FILE_NAME, KEY_FILE_NAME);
            keyMap.put(KEY_FILE_ID, KEY_FILE_ID);
            keyMap.put(KEY_PROGRESS, KEY_PROGRESS);
            keyMap.put(KEY_LOVE, KEY_LOVE);
            keyMap.put(KEY_MARK, KEY_MARK);
            keyMap.put(KEY_TIMESTAMP, KEY_TIMESTAMP);
            keyMap.put(KEY_USER, KEY_USER);

            List = JSONUtils.resolveList(array, keyMap);
        }

        return List;
    }

}
