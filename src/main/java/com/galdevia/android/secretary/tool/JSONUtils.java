/*
 * Wraps org.json parsing so callers get null, an empty string or a given default instead of a
 * checked JSONException. The create methods turn raw text into a JSONObject or JSONArray, and the
 * resolve methods read one field by key or by index, so a typical path is createJSONObject, then
 * resolveJSONArray, then resolveList. Key-based readers turn away a null json, a null or empty
 * key, and a missing or JSON-null value before calling the getter. Errors after that print a stack
 * trace and return the fallback. Index-based readers drop any exception silently.
 */
package com.galdevia.android.secretary.tool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON类解析工具类
 */

public class JSONUtils {
    /**
     * @param responseData 要解析的字符串
     * @return 解析后得到的JSONObject, 可能为null.
     */
    public static JSONObject createJSONObject(String responseData) {
        // Empty input returns null without trying a parse, so no stack trace is printed for it.
        if (responseData == null || responseData.equals(""))
            return null;
        JSONObject json = null;
        try {
            json = new JSONObject(responseData);
        } catch (JSONException e) {
            // Malformed text leaves json null, so callers get null both for empty input and for a
            // parse failure.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * @param responseData 要解析的字符串
     * @return json 解析后得到的JSONArray, 可能为null.
     */
    public static JSONArray createJSONArray(String responseData) {
        if (responseData == null || responseData.equals(""))
            return null;
        JSONArray json = null;
        try {
            json = new JSONArray(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 解析一个JSONObject内为另一个JSONObject的字段
     *
     * @param json
     * @param key
     * @return 可能为null
     */
    public static JSONObject resolveJSONObject(JSONObject json, String key) {
        if (json == null)
            return null;
        if (key == null || key.equals(""))
            return null;
        // isNull is true both for an absent key and for an explicit JSON null, so either returns
        // null here instead of throwing.
        if (json.isNull(key))
            return null;
        JSONObject result = null;
        try {
            // A value that exists but is not an object, such as a string, throws, is printed, and
            // leaves result null.
            result = json.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析一个JSONObject内为JSONArray的字段
     *
     * @param json
     * @param key
     * @return 可能为null
     */
    public static JSONArray resolveJSONArray(JSONObject json, String key) {
        if (json == null)
            return null;
        if (key == null || key.equals(""))
            return null;
        // Same guards as resolveJSONObject; a value that is present but not an array makes
        // getJSONArray throw and returns null.
        if (json.isNull(key))
            return null;
        JSONArray result = null;
        try {
            result = json.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析一个JSONObject内为JSONArray的字段, 并使用join转换为String. 默认连接符为空格.
     *
     * @param json
     * @param key
     * @param joinMark 转换的连接符
     * @return
     */
    public static String resolveJSONArrayToJoin(JSONObject json, String key, String joinMark) {
        if (json == null)
            return "";
        if (key == null || key.equals(""))
            return "";
        if (json.isNull(key))
            return "";
        // A null or empty separator becomes one space, so the array [1,2] comes out as "1 2".
        if (joinMark == null || joinMark.equals(""))
            joinMark = " ";
        String result = "";
        try {
            // Any failure here leaves the empty-string fallback, the same value the guards above
            // return.
            result = json.getJSONArray(key).join(joinMark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析JSONObject内某个字段的值, 并转为String.
     *
     * @param json 要解析的JSONObject
     * @param key  字段名
     * @return 对应字段名的值, 可能为空字符串
     */
    public static String resolveString(JSONObject json, String key) {
        if (json == null)
            return "";
        if (key == null || key.equals(""))
            return "";
        if (json.isNull(key))
            return "";
        String result = "";
        try {
            // getString converts non-string values, so a number 5 is returned as "5".
            result = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析JSONArray内的某个JSONObject字段的值.
     *
     * @param json
     * @param index
     * @return 可能为null
     */
    public static JSONObject resolveJSONObject(JSONArray json, int index) {
        if (json == null)
            return null;
        JSONObject result = null;
        try {
            // An index out of range or an element that is not an object is caught silently and
            // returns null, with none of the stack traces the key-based readers print.
            result = json.getJSONObject(index);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 解析JSONArray内的某个字段的值.
     *
     * @param json
     * @param index
     * @return 可能为空字符串
     */
    public static String resolveString(JSONArray json, int index) {
        if (json == null)
            return "";
        String result = "";
        try {
            // Out-of-range indexes are caught silently and give the empty-string fallback.
            result = json.getString(index);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 解析JSONArray内的某个JSONArray.
     *
     * @param json
     * @param index
     * @return 可能为null
     */
    public static JSONArray resolveJSONArray(JSONArray json, int index) {
        if (json == null)
            return null;
        JSONArray result = null;
        try {
            // As in the other index readers, any exception is swallowed and null is returned.
            result = json.getJSONArray(index);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 解析JSONObject内的某个字段的值
     *
     * @param json
     * @param key
     * @param defaultValue
     * @return
     */
    public static int resolveInt(JSONObject json, String key, int defaultValue) {
        if (json == null)
            return defaultValue;
        if (key == null || key.equals(""))
            return defaultValue;
        if (json.isNull(key))
            return defaultValue;
        int result = defaultValue;
        try {
            // getInt accepts numeric strings, so "12" gives 12; a non-numeric value prints a trace
            // and keeps defaultValue.
            result = json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析一个JSONArray, 其内都是一个JSONObject.
     * 将根据JSONObject的key和value, 配对生成List中的HashMap.
     *
     * @param jsonArray 要解析的JSONArray.
     * @param keys      格式为 HashMap<要解析的JSONArray内key, 生成List中HashMap的key>
     * @return 可能为null
     */
    public static ArrayList<HashMap<String, String>> resolveList(JSONArray jsonArray,
                                                                 HashMap<String, String> keys) {
        if (jsonArray == null)
            return null;
        // With no key mapping there is nothing to copy, so null is returned instead of an empty
        // list.
        if (keys == null || keys.isEmpty())
            return null;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                // An element that is not an object throws and ends the whole loop; the maps
                // already built stay in the list, and that partial list is returned.
                JSONObject object = jsonArray.getJSONObject(i);
                for (String key : keys.keySet())
                    // 遍历键值对, 组成List中的HashMap
                    map.put(keys.get(key), resolveString(object, key));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 指定JSONObject里是否包含对应Key
     * @param json
     * @param key
     * @return
     */
    public static boolean containKey(JSONObject json, String key) {
        if (json == null) {
            return false;
        }
        // Unlike the readers above, has() is true even when the key holds an explicit JSON null.
        return json.has(key);
    }
}
