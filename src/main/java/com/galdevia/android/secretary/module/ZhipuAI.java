/*
 * Keeps a running chat as two lists, user turns and model replies, and posts the whole history as
 * a JSON array of role/content objects to a fixed chat endpoint. Callers add text with
 * addUserContent, then call sendDialog; when onFinish is called with a reply, the reply's "data"
 * string is appended to the model list so the next request carries it. Turns are paired by index,
 * user first, and the history only grows.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.util.Log;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhipuAI extends Module2 implements AIInterface {

    /**
     * Keyed by KEY_USER and KEY_MODEL; entry i of the model list is treated as the reply to entry
     * i of the user list.
     */
    private final HashMap<String, ArrayList<String>> dialogList;

    private static final String ZHIPU_AI_ADDRESS = "http://chat-relay.example:5000/chat";
    private static final String METHOD_NAME = "sendDialog";
    private static final String KEY_DATA = "data";
    private static final String KEY_CONTENT = "content";
    public static final String KEY_MODEL = "system";
    public static final String KEY_USER = "user";
    private static final String KEY_ROLE = "role";

    private ZhipuAI() {
        moduleName = "zhipuAI";
        address = ZHIPU_AI_ADDRESS;

        dialogList = new HashMap<>();
        dialogList.put(KEY_USER, new ArrayList<String>());
        dialogList.put(KEY_MODEL, new ArrayList<String>());
    }

    public ZhipuAI(Context context, int id) {
        this();
        currentContext = context;
        mediaId = id;
    }

    /**
     * An empty reply is reported as an error and not recorded, so the model list stays one shorter
     * than the user list and the next request ends with the unanswered user turn.
     */
    @Override
    protected void onFinish(String method, String result) {
        Log.i("zhipuai", "name:" + method);

        if (method.equals(METHOD_NAME)) {
            String data = resolveResult(result);
            if (data == null || data.isEmpty()) {
                errorCode = 2;
                errorMessage = "没有回复，请在尝试一次吧";
                sendMessage(method);
                return;
            }

            ArrayList<String> list = dialogList.get(KEY_MODEL);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(data);
            dialogList.put(KEY_MODEL, list);
        }

        sendMessage(method);
    }

    private String resolveResult(String result) {
        JSONObject object = JSONUtils.createJSONObject(result);
        if (object == null) {
            return null;
        }

        String rel = JSONUtils.resolveString(object, KEY_DATA);

        if (rel == null || rel.isEmpty()) {
            return null;
        }

        return rel;
    }

    @Override
    public void sendDialog(Context context, ResultListener listener) {
        // Sets method before addListener so the listener is registered under the name onFinish
        // later receives.
        currentContext = context;
        method = METHOD_NAME;
        addListener(method, listener);

        if (dialogList == null || dialogList.isEmpty()) {
            errorCode = 2;
            errorMessage = "您还没有输入会话内容";

            sendMessage(method);

            return;
        }

        String dataJson = generatePostData();

        if (dataJson != null) {
            // Parsing the hand-built string back checks it is a valid JSON array before it is
            // sent; a parse failure becomes an error message instead.
            JSONArray json = JSONUtils.createJSONArray(dataJson);
            if (json != null) {
                send(json.toString(),true);
            } else {
                errorMessage = "生成绘画内容时出错";
                errorCode = 2;

                sendMessage(method);
            }

        } else {
            errorCode = 2;
            errorMessage = "你还没输入会话内容";

            sendMessage(method);
        }
    }

    /**
     * Alternates user and model objects by index and stops when the model list runs out. For user
     * [a, b] and model [x], step 0 writes a then x, step 1 writes b, sees model size 1 equal to i
     * and stops, giving [user a, system x, user b]. Returns null when there are no user turns.
     */
    private String generatePostData() {
        StringBuilder data = new StringBuilder("[");

        ArrayList<String> list1 = dialogList.get(KEY_USER);
        ArrayList<String> list2 = dialogList.get(KEY_MODEL);

        if (list1 == null || list1.isEmpty()) {
            return null;
        }

        for (int i = 0; i < list1.size(); i++) {
            data.append("{\"" + KEY_ROLE + "\":\"" + KEY_USER + "\",");
            data.append("\"" + KEY_CONTENT + "\":");
            data.append(JSONObject.quote(list1.get(i)));
            data.append("},");

            if (list2 == null || list2.isEmpty() || list2.size() == i) {
                break;
            }

            data.append("{\"" + KEY_ROLE + "\":\"" + KEY_MODEL + "\",");
            data.append("\"" + KEY_CONTENT + "\":");
            data.append(JSONObject.quote(list2.get(i)));
            data.append("},");
        }

        // Every object is written with a trailing comma, so the last one is removed to keep the
        // array valid.
        if (data.charAt(data.length() - 1) == ',') {
            data.delete(data.length() - 1, data.length());
        }

        data.append("]");

        return data.toString();
    }

    @Override
    public boolean addUserContent(String content) {
        // Empty or null text is refused so no blank user turn enters the history.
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

    /**
     * Returns the live map, so changes made through it change the next request body.
     */
    @Override
    public HashMap<String, ArrayList<String>> getDialogList() {
        return dialogList;
    }
}
