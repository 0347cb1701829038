/*
 * Forwards counting and duration statistics events to the Getui statistics SDK through its
 * GsManager singleton. Each label travels inside a JSON object under the key "label".
 */
package com.galdevia.android.secretary.tool;

import com.getui.gs.sdk.GsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个推统计工具，把事件转发给个推统计SDK
 */
public class GetuiTool {

    // 事件附加信息中标签的键名
    private static final String KEY_LABEL = "label";

    /**
     * 计数事件
     *
     * @param eventId 事件id
     * @param label   事件标签
     */
    public static void onEvent(String eventId, String label) {
        GsManager.getInstance().onEvent(eventId, ext(label));
    }

    /**
     * 时长事件开始
     */
    public static void onBeginEvent(String eventId, String label) {
        // Only the event id reaches the begin call. The label is sent with onEndEvent.
        GsManager.getInstance().onBeginEvent(eventId);
    }

    /**
     * 时长事件结束
     */
    public static void onEndEvent(String eventId, String label) {
        GsManager.getInstance().onEndEvent(eventId, ext(label));
    }

    // 生成事件附加信息
    private static JSONObject ext(String label) {
        JSONObject object = new JSONObject();
        try {
            // A null label leaves the object without the key, because org.json's put removes the
            // mapping for a null value.
            object.put(KEY_LABEL, label);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
