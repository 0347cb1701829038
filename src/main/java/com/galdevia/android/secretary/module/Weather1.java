/*
 * Fetches weather for a city and splits the JSON reply into string maps for current conditions,
 * hourly forecast, daily forecast and life indices. City codes and the province table are read
 * from "key=value" asset files, and getWeather turns a caller's city key into a request address
 * through the codes table. When onFinish is called for the weather method, it stores the raw reply
 * in weatherString and parses the current conditions into realtime before notifying listeners.
 * getHourly, getFuture and getLife parse weatherString again on each call, so they only return
 * data after a weather reply has arrived, and return null before that.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares weatherString and realtime between the request path and the getters, so one instance
 * holds the result of its most recent weather request only.
 */
public class Weather1 extends Module2 {

    public static final String KEY_CHINA = "中国";
    public static final String CITY_SEPARATOR = ",";
    public static final String KEY_CODE_SEPARATOR = "=";
    private static final String KEY_CODE_FILE = "code.txt";
    public static final String KEY_PROVINCE = "province";
    public static final String KEY_CITY = "city";
    public static final String KEY_AREA = "area";
    public static final String KEY_TIME = "time";
    public static final String KEY_PRESSURE = "pressure";
    public static final String KEY_FEELSLIKE = "feelslike_c";
    public static final String KEY_DATA_UPTIME = "dataUptime";
    public static final String KEY_DATE = "date";
    public static final String KEY_HUMIDITY = "humidity";
    public static final String KEY_INFO = "info";
    public static final String KEY_TEMPERATURE = "temperature";
    public static final String KEY_WIND_SPEED = "windspeed";
    public static final String KEY_WIND_DIRECT = "direct";
    public static final String KEY_WIND_POWER = "power";
    public static final String KEY_KONGTIAO = "kongtiao";
    public static final String KEY_DAISAN = "daisan";
    public static final String KEY_ZIWAIXIAN = "ziwaixian";
    public static final String KEY_YUNDONG = "yundong";
    public static final String KEY_GANMAO = "ganmao";
    public static final String KEY_XICHE = "xiche";
    public static final String KEY_DIAOYU = "diaoyu";
    public static final String KEY_GUOMIN = "guomin";
    public static final String KEY_WURAN = "wuran";
    public static final String KEY_CHUANYI = "chuanyi";
    private static final String ERROR_MESSAGE_CODE_EMPTY = "城市代码列表为空。";
    private static final int ERROR_CODE_CODE_EMPTY = 3;
    private static final String DIRECTORY = "weather/";
    private static final String KEY_PROVINCE_FILE = "pro.txt";
    private static final String KEY_REALTIME = "realtime";
    private static final String SEPARATOR = " ";
    private static final String KEY_HOURLY = "hourly_forecast";
    private static final String KEY_LIFE = "life";
    private static final String KEY_DAY = "day";
    private static final String KEY_NIGHT = "night";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_WINDDIRECT = "wind_direct";
    private static final String KEY_WINDSPEED = "wind_speed";
    private static final String KEY_WEATHER = "weather";
    private static final int ERROR_CODE_WEATHER_FAIL = 3;
    private static final String GET_WEATHER_ADDRESS = "http://cloud.tq.360.cn/weather/city/";
    private static final String METHOD_WEATHER = "get_weather";
    private static final String ERROR_MESSAGE_WEATHER_FAIL = "没有获取到天气信息。";
    private static final String KEY_WIND = "wind";
    private static final String GET_WEATHER_ADDRESS_tailer = "?app=tq360";

    /**
     * City key to code, loaded once from the code asset; getWeather reloads it while it is null or
     * empty.
     */
    private HashMap<String, String> codes = null;
    /**
     * Province table read at construction; stays null if the context was null or the asset failed
     * to open.
     */
    private HashMap<String, String> cities = null;
    /**
     * Stays null until resolveWeather first gets a non-empty reply; after that it is replaced on
     * each parse.
     */
    private HashMap<String, String> realtime = null;

    /**
     * Raw JSON of the last weather reply; cleared to empty at the start of getWeather so getters
     * return null until the new reply arrives.
     */
    private String weatherString;

    /**
     * Loads both asset tables eagerly; with a null context they stay null and getWeather retries
     * loading codes with its own context.
     */
    public Weather1(Context context, int id) {
        this();
        currentContext = context;
        mediaId = id;
        initializeCodes(currentContext);
        cities = parseInfo(currentContext, KEY_PROVINCE_FILE);
    }

    public Weather1() {
        address = "";
    }

    /**
     * Parsing happens before sendMessage so a listener reading getRealtime sees the new values;
     * other methods only trigger the message.
     */
    @Override
    public void onFinish(String method, String result) {
        Log.i("weathermethod", "method:" + this.method + " result:" + result);
        if (TextUtils.equals(method, METHOD_WEATHER)) {
            weatherString = result;
            resolveWeather();
        }
        sendMessage(method);
    }

    /**
     * Reads "key=value" lines from an asset file under the weather directory.
     */
    private HashMap<String, String> parseInfo(Context context, String fileName) {
        if (context == null) {
            return null;
        }

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        HashMap<String, String> result = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DIRECTORY + fileName)));

            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] items = line.split(KEY_CODE_SEPARATOR);
                if (items.length == 2) {
                    result.put(items[0], items[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * When the cached table is missing or empty the file is parsed again but not stored in cities,
     * so each such call rereads the asset.
     */
    public HashMap<String, String> getCities(Context context) {
        if (cities == null || cities.isEmpty()) {
            if (context == null) {
                return null;
            } else {
                return parseInfo(context, KEY_PROVINCE_FILE);
            }
        }

        return cities;
    }

    public void getWeather(Context context, String cityCode, ResultListener listener) {
        currentContext = context;

        // The base address is reset here on every call so the city code appended below does not
        // pile up across requests.
        address = GET_WEATHER_ADDRESS;
        method = METHOD_WEATHER;
        addListener(method, listener);
        weatherString = "";

        // A second load attempt covers a constructor that ran with a null context.
        if (codes == null || codes.isEmpty()) {
            initializeCodes(context);
        }

        if (codes == null || codes.isEmpty()) {
            errorMessage = ERROR_MESSAGE_CODE_EMPTY;
            errorCode = ERROR_CODE_CODE_EMPTY;
            sendMessage(method);
            return;
        }
        // The caller's key is looked up rather than sent as is; an unknown key yields null and
        // takes the error branch.
        String code = codes.get(cityCode);

        if (TextUtils.isEmpty(code)) {
            errorCode = 3;
            errorMessage = "非常抱歉，您查询的城市不存在。";
            sendMessage(method);
        } else {
            // Final address is base + code + query tail, so code "X" gives
            // ".../weather/city/X?app=tq360".
            address += code + GET_WEATHER_ADDRESS_tailer;
            Log.i("weathermethod", "address:" + address);
            send("", false);
        }
    }

    /**
     * Does nothing once codes holds entries, so repeated calls are cheap; a failed read leaves
     * codes null for a later retry.
     */
    private void initializeCodes(Context context) {
        if (codes != null && !codes.isEmpty()) {
            return;
        }

        if (context == null) {
            return;
        }

        codes = parseInfo(context, KEY_CODE_FILE);
    }

    /**
     * Reads life.date and the arrays under life.info, joining each array with a single space. If
     * info is absent the whole result is null, dropping the date already read.
     */
    private HashMap<String, String> resolveLife() {
        HashMap<String, String> result = new HashMap<>();

        if (TextUtils.isEmpty(weatherString)) {
            return null;
        }

        JSONObject root = JSONUtils.createJSONObject(weatherString);
        if (root == null) {
            return null;
        }

        JSONObject object = JSONUtils.resolveJSONObject(root, KEY_LIFE);
        if (object == null) {
            return null;
        }

        result.put(KEY_DATE, JSONUtils.resolveString(object, KEY_DATE));
        object = JSONUtils.resolveJSONObject(object, KEY_INFO);
        if (object == null) {
            return null;
        }

        result.put(KEY_KONGTIAO, JSONUtils.resolveJSONArrayToJoin(object, KEY_KONGTIAO, SEPARATOR));
        result.put(KEY_DAISAN, JSONUtils.resolveJSONArrayToJoin(object, KEY_DAISAN, SEPARATOR));
        result.put(KEY_ZIWAIXIAN, JSONUtils.resolveJSONArrayToJoin(object, KEY_ZIWAIXIAN, SEPARATOR));
        result.put(KEY_YUNDONG, JSONUtils.resolveJSONArrayToJoin(object, KEY_YUNDONG, SEPARATOR));
        result.put(KEY_GANMAO, JSONUtils.resolveJSONArrayToJoin(object, KEY_GANMAO, SEPARATOR));
        result.put(KEY_XICHE, JSONUtils.resolveJSONArrayToJoin(object, KEY_XICHE, SEPARATOR));
        result.put(KEY_DIAOYU, JSONUtils.resolveJSONArrayToJoin(object, KEY_DIAOYU, SEPARATOR));
        result.put(KEY_GUOMIN, JSONUtils.resolveJSONArrayToJoin(object, KEY_GUOMIN, SEPARATOR));
        result.put(KEY_WURAN, JSONUtils.resolveJSONArrayToJoin(object, KEY_WURAN, SEPARATOR));
        result.put(KEY_CHUANYI, JSONUtils.resolveJSONArrayToJoin(object, KEY_CHUANYI, SEPARATOR));

        return result;
    }

    private void resolveWeather() {
        // Returns before replacing realtime, so the map from an earlier reply, or null, stays
        // visible to getRealtime.
        if (TextUtils.isEmpty(weatherString)) {
            errorCode = ERROR_CODE_WEATHER_FAIL;
            errorMessage = ERROR_MESSAGE_WEATHER_FAIL;
            return;
        }

        JSONObject root = JSONUtils.createJSONObject(weatherString);
        // Created before the null check, so an unparsable reply leaves realtime as an empty map
        // with no keys.
        realtime = new HashMap<>();

        if (root == null) {
            return;
        }

        // "area" is an array of arrays; the first string of entries 0, 1 and 2 become province,
        // city and area.
        JSONArray array = JSONUtils.resolveJSONArray(root, KEY_AREA);

        if (array != null) {
            realtime.put(KEY_PROVINCE, JSONUtils.resolveString(JSONUtils.resolveJSONArray(array, 0), 0));
            realtime.put(KEY_CITY, JSONUtils.resolveString(JSONUtils.resolveJSONArray(array, 1), 0));
            realtime.put(KEY_AREA, JSONUtils.resolveString(JSONUtils.resolveJSONArray(array, 2), 0));
        } else {
            realtime.put(KEY_PROVINCE, "");
            realtime.put(KEY_CITY, "");
            realtime.put(KEY_AREA, "");
        }


        // Every missing section is filled with empty strings so callers can read each realtime key
        // without a null check, except when the reply itself failed to parse.
        root = JSONUtils.resolveJSONObject(root, KEY_REALTIME);
        if (root != null) {
            realtime.put(KEY_TIME, JSONUtils.resolveString(root, KEY_TIME));
            realtime.put(KEY_PRESSURE, JSONUtils.resolveString(root, KEY_PRESSURE));
            realtime.put(KEY_FEELSLIKE, JSONUtils.resolveString(root, KEY_FEELSLIKE));
            realtime.put(KEY_DATA_UPTIME, JSONUtils.resolveString(root, KEY_DATA_UPTIME));
            realtime.put(KEY_DATE, JSONUtils.resolveString(root, KEY_DATE));

            JSONObject object = JSONUtils.resolveJSONObject(root, KEY_WEATHER);
            if (object != null) {
                realtime.put(KEY_HUMIDITY, JSONUtils.resolveString(object, KEY_HUMIDITY));
                realtime.put(KEY_INFO, JSONUtils.resolveString(object, KEY_INFO));
                realtime.put(KEY_TEMPERATURE, JSONUtils.resolveString(object, KEY_TEMPERATURE));
            } else {
                realtime.put(KEY_TEMPERATURE, "");
                realtime.put(KEY_INFO, "");
                realtime.put(KEY_HUMIDITY, "");
            }

            object = JSONUtils.resolveJSONObject(root, KEY_WIND);
            if (object != null) {
                realtime.put(KEY_WIND_SPEED, JSONUtils.resolveString(object, KEY_WIND_SPEED));
                realtime.put(KEY_WIND_DIRECT, JSONUtils.resolveString(object, KEY_WIND_DIRECT));
                realtime.put(KEY_WIND_POWER, JSONUtils.resolveString(object, KEY_WIND_POWER));
            } else {
                realtime.put(KEY_WIND_SPEED, "");
                realtime.put(KEY_WIND_POWER, "");
                realtime.put(KEY_WIND_DIRECT, "");
            }
        } else {
            realtime.put(KEY_WIND_SPEED, "");
            realtime.put(KEY_WIND_POWER, "");
            realtime.put(KEY_WIND_DIRECT, "");
            realtime.put(KEY_HUMIDITY, "");
            realtime.put(KEY_INFO, "");
            realtime.put(KEY_TEMPERATURE, "");
            realtime.put(KEY_DATE, "");
            realtime.put(KEY_DATA_UPTIME, "");
            realtime.put(KEY_FEELSLIKE, "");
            realtime.put(KEY_PRESSURE, "");
            realtime.put(KEY_TIME, "");
        }
    }

    public HashMap<String, String> getHourly() {
        return resolveHourly();
    }

    /**
     * Each hourly entry becomes "info,temperature°,directionspeed" with the unit suffixes shown,
     * keyed by its hour; two entries with the same hour keep the later one.
     */
    private HashMap<String, String> resolveHourly() {
        HashMap<String, String> result = new HashMap<>();

        if (TextUtils.isEmpty(weatherString)) {
            return null;
        }

        JSONObject root = JSONUtils.createJSONObject(weatherString);
        if (root == null) {
            return null;
        }

        JSONArray array = JSONUtils.resolveJSONArray(root, KEY_HOURLY);

        if (array == null) {
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = JSONUtils.resolveJSONObject(array, i);
            StringBuffer data = new StringBuffer()
                    .append(JSONUtils.resolveString(object, KEY_INFO))
                    .append(CITY_SEPARATOR + JSONUtils.resolveString(object, KEY_TEMPERATURE) + "度")
                    .append(CITY_SEPARATOR + JSONUtils.resolveString(object, KEY_WINDDIRECT) + JSONUtils.resolveString(object, KEY_WINDSPEED) + "级");

            result.put(JSONUtils.resolveString(object, KEY_HOUR), data.toString());
        }

        return result;
    }

    public HashMap<String, String> getFuture() {
        return resolveFuture();
    }

    public HashMap<String, String> getLife() {
        return resolveLife();
    }

    /**
     * Each day entry holds info.day and info.night arrays; fields 1 to 5 of each are used and
     * field 0 is skipped. The doubled separator before field 5 leaves an empty slot, so the day
     * part reads "f1,f2°,f3f4,,f5" followed by a suffix. Entries are keyed by date, so a repeated
     * date overwrites.
     */
    private HashMap<String, String> resolveFuture() {
        HashMap<String, String> result = new HashMap<>();

        if (TextUtils.isEmpty(weatherString)) {
            return null;
        }

        JSONObject root = JSONUtils.createJSONObject(weatherString);
        if (root == null) {
            return null;
        }

        JSONArray array = JSONUtils.resolveJSONArray(root, KEY_WEATHER);

        if (array == null) {
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = JSONUtils.resolveJSONObject(array, i);
            StringBuffer data = new StringBuffer();

            JSONArray nightArray = JSONUtils.resolveJSONArray(JSONUtils.resolveJSONObject(object, KEY_INFO), KEY_NIGHT);
            JSONArray dayArray = JSONUtils.resolveJSONArray(JSONUtils.resolveJSONObject(object, KEY_INFO), KEY_DAY);

            data.append("白天：" + JSONUtils.resolveString(dayArray, 1) + CITY_SEPARATOR + JSONUtils.resolveString(dayArray, 2) + "度" + CITY_SEPARATOR +
                    JSONUtils.resolveString(dayArray, 3) + JSONUtils.resolveString(dayArray, 4) + CITY_SEPARATOR + CITY_SEPARATOR + JSONUtils.resolveString(dayArray, 5) + "日出")
                    .append(" 晚上：" + JSONUtils.resolveString(nightArray, 1) + CITY_SEPARATOR + JSONUtils.resolveString(nightArray, 2) + "度" + CITY_SEPARATOR +
                            JSONUtils.resolveString(nightArray, 3) + JSONUtils.resolveString(nightArray, 4) + CITY_SEPARATOR + CITY_SEPARATOR + JSONUtils.resolveString(nightArray, 5) + "日落");

            result.put(JSONUtils.resolveString(object, KEY_DATE), data.toString());
        }

        return result;
    }

    public HashMap<String, String> getRealtime() {
        return realtime;
    }

}
