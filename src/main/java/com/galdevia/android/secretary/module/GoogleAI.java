/*
 * Keeps a two-sided chat history and relays it to a remote model through the inherited send.
 * Callers add user turns with addUserContent, then call sendDialog. sendDialog turns the history
 * into a JSON contents array of alternating user and model turns and sends it as one form field.
 * When the reply arrives, onFinish takes the text of the first candidate and appends it to the
 * model turns. It then notifies listeners through sendMessage, so each reply becomes part of the
 * history for the next request.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleAI extends Module2 implements AIInterface {

    private static final String GOOGLE_AI_ADDRESS = "http://gateway.example/gemini.php";
    private static final String METHOD_NAME = "sendDialog";
    /**
     * Holds the conversation as two parallel lists under KEY_USER and KEY_MODEL. Index i of the
     * model list is read as the reply to index i of the user list, which is how generatePostData
     * interleaves them.
     */
    private final HashMap<String, ArrayList<String>> dialogList;

    public static final String KEY_MODEL = "model";
    public static final String KEY_USER = "user";

    private static final String KEY_CANDIDATE = "candidates";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_PARTS = "parts";
    private static final String KEY_TEXT = "text";
    private static final String KEY_CONTENTS = "contents";
    private static final String KEY_ROLE = "role";

    /**
     * Both keys are created up front, so addUserContent and onFinish normally find an existing
     * list to append to.
     */
    private GoogleAI() {
        moduleName = "googleAI";
        address = GOOGLE_AI_ADDRESS;
        dialogList = new HashMap<>();
        dialogList.put(KEY_USER, new ArrayList<>());
        dialogList.put(KEY_MODEL, new ArrayList<>());
    }

    public GoogleAI(Context context, int id) {
        this();
        currentContext = context;
        mediaId = id;
    }

    @Override
    protected void onFinish(String method, String result) {
        // Only sendDialog replies are parsed and stored; any other method name is just forwarded
        // to sendMessage below.
        if (method.equals(METHOD_NAME)) {
            result = resolveResult(result);
            // An unusable reply sets errorCode 2 and returns before the model list is touched, so
            // the latest user turn stays without a paired reply.
            if (result == null || result.isEmpty()) {
                errorCode = 2;
                errorMessage = "没有回复，请在尝试一次吧";
                sendMessage(method);
                return;
            }
            ArrayList<String> modelList;
            modelList = dialogList.get(KEY_MODEL);
            if (modelList == null) {
                modelList = new ArrayList<>();
            }
            modelList.add(result);
            dialogList.put(KEY_MODEL, modelList);
        }
        sendMessage(method);
    }

    /**
     * Walks candidates[0].content.parts[0].text of the reply; a missing object or array at the
     * checked steps, or empty text, yields null.
     */
    private String resolveResult(String result) {
        JSONObject jsonObject;
        JSONArray jsonArray;

        jsonObject = JSONUtils.createJSONObject(result);
        if (jsonObject == null) {
            return null;
        }
        jsonArray = JSONUtils.resolveJSONArray(jsonObject, KEY_CANDIDATE);
        if (jsonArray == null) {
            return null;
        }
        jsonObject = JSONUtils.resolveJSONObject(jsonArray, 0);
        jsonObject = JSONUtils.resolveJSONObject(jsonObject, KEY_CONTENT);
        if (jsonObject == null) {
            return null;
        }
        jsonArray = JSONUtils.resolveJSONArray(jsonObject, KEY_PARTS);
        if (jsonArray == null) {
            return null;
        }
        jsonObject = JSONUtils.resolveJSONObject(jsonArray, 0);
        result = JSONUtils.resolveString(jsonObject, KEY_TEXT);
        if (result == null || result.isEmpty()) {
            return null;
        }
        return result;
    }

    @Override
    public void sendDialog(Context context, ResultListener listener) {
        String data, dataList;
        currentContext = context;
        method = METHOD_NAME;
        addListener(method, listener);

        if (dialogList == null || dialogList.isEmpty()) {
            errorCode = 2;
            errorMessage = "您还没有输入会话内容";
            sendMessage(method);
            return;
        }
        dataList = generatePostData();

        if (dataList == null) {
            errorMessage = "你还没输入会话内容";
            errorCode = 2;
            sendMessage(method);
            return;
        } else {
            try {
                // The JSON body travels as a single form field named data, percent-encoded as
                // UTF-8.
                data = "data=" + URLEncoder.encode(dataList, "utf-8");
            } catch (Exception e) {
                errorMessage = "编码会话内容时出错";
                sendMessage(method);
                return;
            }
        }

        send(data, true);
    }

    /**
     * Example: user [a, b] and model [A]. At index 0 it emits user a, and since the model size 1
     * is not 0 it emits model A. At index 1 it emits user b, and the model size 1 equals the
     * index, so it stops. With an empty model list only the first user turn is emitted.
     */
    private String generatePostData() {
        StringBuilder dataBuilder;
        final ArrayList<String> modelList, userList;

        dataBuilder = new StringBuilder("{\"contents\":[");
        userList = dialogList.get(KEY_USER);
        modelList = dialogList.get(KEY_MODEL);
        if (userList == null || userList.isEmpty()) return null;

        for (int index = 0; index < userList.size(); index++) {
            dataBuilder.append("{\"role\":\"user\",");
            dataBuilder.append("\"parts\":[{\"text\":");
            dataBuilder.append(JSONObject.quote(userList.get(index)));
            dataBuilder.append("}]},");
            if (modelList == null || modelList.isEmpty()) {
                break;
            } else if (modelList.size() == index){
                break;
            } else {
                dataBuilder.append("{\"role\":\"model\",");
                dataBuilder.append("\"parts\":[{\"text\":");
                dataBuilder.append(JSONObject.quote(modelList.get(index)));
                dataBuilder.append("}]},");
            }
        }
        // Drops the comma after the last turn so the array stays valid JSON.
        if (dataBuilder.charAt(dataBuilder.length() - 1) == ',') {
            dataBuilder.delete(dataBuilder.length() - 1, dataBuilder.length());
        }
        dataBuilder.append("]}");
        return dataBuilder.toString();
    }

    /**
     * Rejects null or empty text with false; otherwise appends a new user turn, putting the list
     * back so a missing entry is created.
     */
    @Override
    public boolean addUserContent(String content) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        ArrayList<String> list;

        if (dialogList == null) {
            return false;
        }
        list = dialogList.get(KEY_USER);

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
