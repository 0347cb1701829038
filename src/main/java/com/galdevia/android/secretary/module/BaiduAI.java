/*
 * Holds a chat with a remote model: user turns and model replies are kept in two lists keyed by
 * role, and sendDialog turns them into one JSON messages body and posts it. On the first
 * sendDialog there is no access token, so it calls generateToken, whose listener calls sendDialog
 * again once the token is stored; that second call puts the token in the chat address and sends.
 * onFinish handles both replies by method name, storing the token or appending the reply to the
 * assistant list, then calls sendMessage. Because generateToken switches address to the token
 * endpoint, the chat address is rebuilt before every dialog send.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 百度AI对话模块，先向服务器取得访问令牌，再带着令牌发送整段会话。
 * <p>
 * 取令牌：GET {@value #TOKEN_ADDRESS}?grant_type=client_credentials
 * 回复 {"access_token":"...","expires_in":2592000}；失败时没有access_token，
 * 读取 error_description（没有时读 error）作为错误信息。
 * <p>
 * 会话：POST {@value #CHAT_ADDRESS}?access_token=令牌，正文是JSON
 * {"messages":[{"role":"user","content":"..."},{"role":"assistant","content":"..."},...,{"role":"user","content":"..."}]}
 * 回复 {"result":"回复内容"}；失败时 {"error_code":数字,"error_msg":"..."}。
 */
public class BaiduAI extends Module2 implements AIInterface {

    private static final String TOKEN_ADDRESS = "http://baidu-ai.example/oauth/token";
    private static final String CHAT_ADDRESS = "http://baidu-ai.example/chat";
    private static final String METHOD_NAME = "sendDialog";
    private static final String METHOD_TOKEN = "generateToken";

    public static final String KEY_MODEL = "assistant";
    public static final String KEY_USER = "user";

    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_ROLE = "role";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERROR_MSG = "error_msg";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_ERROR = "error";
    private static final String KEY_ERROR_DESCRIPTION = "error_description";

    /**
     * Maps each role name to its turns in order; index i of the assistant list answers index i of
     * the user list.
     */
    private final HashMap<String, ArrayList<String>> dialogList;
    /** 访问令牌，取得之前为空 */
    private String accessToken = "";

    /**
     * Both role lists are created up front so generatePostData and onFinish find the two keys
     * present.
     */
    private BaiduAI() {
        moduleName = "baiduAI";
        address = CHAT_ADDRESS;
        dialogList = new HashMap<>();
        dialogList.put(KEY_USER, new ArrayList<String>());
        dialogList.put(KEY_MODEL, new ArrayList<String>());
    }

    public BaiduAI(Context context, int id) {
        this();
        currentContext = context;
        mediaId = id;
    }

    /**
     * 向服务器取得访问令牌
     */
    public void generateToken(Context context, ResultListener listener) {
        currentContext = context;
        method = METHOD_TOKEN;
        addListener(method, listener);
        address = TOKEN_ADDRESS;
        send("grant_type=client_credentials", false);
    }

    @Override
    protected void onFinish(String method, String result) {
        JSONObject object = JSONUtils.createJSONObject(result);
        if (method.equals(METHOD_TOKEN)) {
            String token = JSONUtils.resolveString(object, KEY_ACCESS_TOKEN);
            if (token == null || token.isEmpty()) {
                // A reply without a token is a failure. The message comes from error_description,
                // then error, then a fixed text, and accessToken keeps its old value, so the next
                // sendDialog asks for a token again.
                errorCode = 2;
                errorMessage = JSONUtils.resolveString(object, KEY_ERROR_DESCRIPTION);
                if (errorMessage.isEmpty()) {
                    errorMessage = JSONUtils.resolveString(object, KEY_ERROR);
                }
                if (errorMessage.isEmpty()) {
                    errorMessage = "获取访问令牌失败";
                }
            } else {
                accessToken = token;
            }
        } else if (method.equals(METHOD_NAME)) {
            String reply = JSONUtils.resolveString(object, KEY_RESULT);
            // An empty reply leaves the dialog unchanged so the same turns can be sent again.
            if (reply == null || reply.isEmpty()) {
                errorCode = 2;
                errorMessage = JSONUtils.resolveString(object, KEY_ERROR_MSG);
                if (errorMessage.isEmpty()) {
                    errorMessage = "没有回复，请在尝试一次吧";
                }
                sendMessage(method);
                return;
            }
            // The reply is appended to the assistant list, so it pairs with the newest user turn
            // when generatePostData next builds the body.
            ArrayList<String> list = dialogList.get(KEY_MODEL);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(reply);
            dialogList.put(KEY_MODEL, list);
        }
        sendMessage(method);
    }

    @Override
    public void sendDialog(final Context context, final ResultListener listener) {
        currentContext = context;
        method = METHOD_NAME;
        addListener(method, listener);

        // The body is built before any token request, so an empty dialog is reported at once
        // without contacting the server.
        String data = generatePostData();
        if (data == null) {
            errorCode = 2;
            errorMessage = "你还没输入会话内容";
            sendMessage(METHOD_NAME);
            return;
        }

        // 还没有令牌时先取令牌，取到后再发送会话
        if (TextUtils.isEmpty(accessToken)) {
            generateToken(context, new ResultListener() {
                @Override
                public void onFinish(int errorCode, String errorMessage) {
                    // Only the first token reply continues the send; a later one only stores the
                    // token.
                    addListener(METHOD_TOKEN, null);
                    if (errorCode != 0 || TextUtils.isEmpty(accessToken)) {
                        sendMessage(METHOD_NAME);
                        return;
                    }
                    // The token is now stored, so this second call skips the token branch and
                    // posts the dialog with the original listener.
                    sendDialog(context, listener);
                }
            });
            return;
        }

        try {
            // The token is URL-encoded into the query string; the call sits in a try block because
            // URLEncoder.encode declares an unsupported-encoding exception.
            address = CHAT_ADDRESS + "?" + KEY_ACCESS_TOKEN + "=" + URLEncoder.encode(accessToken, "utf-8");
        } catch (Exception e) {
            errorCode = 2;
            errorMessage = "编码访问令牌时出错";
            sendMessage(METHOD_NAME);
            return;
        }
        method = METHOD_NAME;
        send(data, true);
    }

    /**
     * Interleaves turns as user0, assistant0, user1, assistant1 and so on, ending on the user turn
     * that has no reply yet. Returns null when there are no user turns.
     */
    private String generatePostData() {
        ArrayList<String> userList = dialogList.get(KEY_USER);
        ArrayList<String> modelList = dialogList.get(KEY_MODEL);
        if (userList == null || userList.isEmpty()) {
            return null;
        }

        StringBuilder data = new StringBuilder("{\"" + KEY_MESSAGES + "\":[");
        for (int i = 0; i < userList.size(); i++) {
            data.append("{\"" + KEY_ROLE + "\":\"" + KEY_USER + "\",");
            data.append("\"" + KEY_CONTENT + "\":");
            // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and
            // control characters in the turn text.
            data.append(JSONObject.quote(userList.get(i)));
            data.append("},");

            // Stops after a user turn that has no reply yet; for example, user [a, b] with
            // assistant [x] gives user a, assistant x, user b.
            if (modelList == null || modelList.size() <= i) {
                break;
            }

            data.append("{\"" + KEY_ROLE + "\":\"" + KEY_MODEL + "\",");
            data.append("\"" + KEY_CONTENT + "\":");
            data.append(JSONObject.quote(modelList.get(i)));
            data.append("},");
        }
        // Drops the trailing comma left by the last appended object.
        if (data.charAt(data.length() - 1) == ',') {
            data.delete(data.length() - 1, data.length());
        }
        data.append("]}");
        return data.toString();
    }

    /**
     * Returns false for null or empty content, so the user list holds only non-empty turns.
     */
    @Override
    public boolean addUserContent(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        if (dialogList == null) {
            return false;
        }
        ArrayList<String> list = dialogList.get(KEY_USER);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(content);
        dialogList.put(KEY_USER, list);
        return true;
    }

    @Override
    public HashMap<String, ArrayList<String>> getDialogList() {
        return dialogList;
    }
}
