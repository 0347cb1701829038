/*
 * Looks up weather for a named city through two remote JSON endpoints and turns the replies into
 * flat string maps. A city name is mapped to a numeric code using a "name=value" asset file, and
 * that code plus a timestamp and checksum form the query string handed to the inherited send
 * method. Each reply comes back through onFinish, which parses location replies into the location
 * array and weather replies into the realtime map. Raw weather JSON is kept in weatherString, so
 * getLife, getHourly and getFuture re-parse it on every call and return null until a weather reply
 * has arrived.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weather extends Module2 {

    /**
     * Public keys name the entries of the maps this class returns; several of them are also the
     * field names read from the weather JSON. KEY_CODE_SEPARATOR splits asset lines and also joins
     * query parameters to their values.
     */
    public static final String KEY_PROVINCE = "province",
            KEY_CITY = "city",
            KEY_AREA = "area",
            KEY_CODE_SEPARATOR = "=",
            KEY_DATA_UPTIME = "dataUptime",
            KEY_INFO = "info",
            KEY_TEMPERATURE = "temperature",
            KEY_TIME = "time",
            KEY_HUMIDITY = "humidity",
            KEY_PRESSURE = "pressure",
            KEY_FEELSLIKE = "feelslike_c",
            KEY_WIND_DIRECT = "direct",
            KEY_WIND_POWER = "power",
            KEY_WIND_SPEED = "windspeed",
            KEY_DATE = "date",
            KEY_KONGTIAO = "kongtiao",
            KEY_DAISAN = "daisan", KEY_ZIWAIXIAN = "ziwaixian", KEY_GANMAO = "ganmao",
            KEY_XICHE = "xiche", KEY_YUNDONG = "yundong", KEY_DIAOYU = "diaoyu",
            KEY_GUOMIN = "guomin", KEY_WURAN = "wuran", KEY_CHUANYI = "chuanyi";
    public static final String CITY_SEPARATOR = ",";
    /**
     * KEY_CODE_FILE and KEY_PROVINCE_FILE double as asset file names under DIRECTORY, so the code
     * table is read from "weather/code" and the province table from "weather/province".
     */
    private static final String METHOD_LOCATION = "location",
            METHOD_WEATHER = "weather", SEPARATOR = " ",

    KEY_CODE = "code", KEY_CODE_FILE = KEY_CODE, KEY_PROVINCE_FILE = KEY_PROVINCE,
            KEY_CHECK = "c",
            ERROR_MESSAGE_CODE_EMPTY = "城市代码列表为空。",
            ERROR_MESSAGE_WEATHER_FAIL = "没有获取到天气信息。",
            GET_WEATHER_ADDRESS = "http://tq.360.cn/api/weatherquery/querys?app=tq360&_jsonp=data",
            GET_LOCATION_ADDRESS = "http://cdn.weather.hao.360.cn/sed_api_weather_info.php?app=360chrome",
            KEY_WINDDIRECT = "wind_direct", KEY_WINDSPEED = "wind_speed",
            KEY_TIMESTAMP = "t",
    KEY_WEATHER = "weather", KEY_REALTIME = "realtime", KEY_DAY = "day", KEY_NIGHT = "night",
    KEY_HOURLY = "hourly_forecast", KEY_WIND = "wind", KEY_LIFE = "life", KEY_HOUR = "hour";
    public static final String KEY_CHINA = "中国";
    private static final String DIRECTORY = "weather/";
    /**
     * Both error paths, and the unknown-city path in getWeather, report the same code 3, so only
     * errorMessage tells them apart.
     */
    private static final int ERROR_CODE_CODE_EMPTY = 3;
    private static final int ERROR_CODE_WEATHER_FAIL = 3;
    /**
     * codes maps a city or area name to its numeric query code; cities holds the province table;
     * realtime is rebuilt from scratch on every weather reply.
     */
    private HashMap<String, String> codes, realtime, cities;
    private String weatherString;
    /**
     * Three-level location (province, city, area), preset to a default and reset to it before each
     * location reply is parsed.
     */
    private String[] location = new String[]{"北京","北京","北京"};

    /**
     * Constructs a new <code>Weather</code> object.
     */
    public Weather() {
        super();
        // An empty address means nothing is set until getLocation or getWeather picks an endpoint.
        address = "";
    }

    /**
     * Constructs a new <code>Weather</code> object.
     *
     * @param currentContext The context.
     * @param mediaId        The media id used to identify the current call.
     */
    public Weather(Context currentContext, int mediaId) {
        this();
        this.currentContext = currentContext;
        this.mediaId = mediaId;
        // Loads both asset tables up front; with a null context both stay null and are loaded
        // later by getWeather or getCities.
        initializeCodes(currentContext);
        cities = parseInfo(currentContext, KEY_PROVINCE_FILE);

    }

    @Override
    public void onFinish(String method, String jsonString) {

        // method is compared to both constants, so a reply for any other method is not parsed but
        // its listeners are still notified below.
        if (TextUtils.equals(method, METHOD_LOCATION)) {
            resolveLocation(jsonString);
        } else if (TextUtils.equals(method, METHOD_WEATHER)) {
            weatherString = jsonString;
            resolveWeather();
        }
        // Runs after parsing, so listeners see the updated location or realtime state, or the
        // error fields resolveWeather set.
        sendMessage(method);
    }

    public HashMap<String, String> getRealtime() {
        return realtime;
    }

    /**
     * Reads an asset file one line at a time and splits each line on "="; a line like "A=12"
     * yields key A and value 12. Lines that split into anything but two parts, such as blank lines
     * or lines with a second "=", are skipped, and a repeated key keeps its last value. Returns
     * null on a null context, empty key or any read error.
     */
    private HashMap<String, String> parseInfo(Context context, final String key) {
        if (context == null) return null;
        if (TextUtils.isEmpty(key)) return null;
        HashMap<String, String> result = new HashMap<>();
        String line;
        String[] keyvalue;//每行以“=”分割，分割后为两个元素的数组。
        try {
            BufferedReader bf = new BufferedReader(new InputStreamReader(context.getAssets().open(DIRECTORY + key)));
            while ((line = bf.readLine()) != null) {

                keyvalue = line.split(KEY_CODE_SEPARATOR);
                if (keyvalue.length == 2)
                    result.put(keyvalue[0], keyvalue[1]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Prefers the cached province table; a freshly read table is returned but not stored back into
     * cities, so repeated calls with an empty cache re-read the asset.
     */
    public HashMap<String, String> getCities(Context context) {
        HashMap<String, String> result = null;
        if (cities != null && !cities.isEmpty())
            result = cities;
        else {
            if (context != null)
                result = parseInfo(context, KEY_PROVINCE_FILE);
        }
        return result;
    }

    public HashMap<String, String> getLife() {
        return resolveLife();
    }

    /**
     * Sends an empty query to the location endpoint; the reply lands in onFinish and fills the
     * location array.
     */
    public void getLocation(Context context, ResultListener resultListener) {
        currentContext = context;
        address = GET_LOCATION_ADDRESS;
        method = METHOD_LOCATION;
        addListener(method, resultListener);
        send("", false);
    }

    /**
     * 必须有解码文件（code）解析后的hashmap集合
     *
     * @param context         上下文
     * @param cityLocation    城市或地区的名称
     * @param resultListener  监听器
     */
    public void getWeather(Context context, String cityLocation, ResultListener
            resultListener) {
        currentContext = context;
        address = GET_WEATHER_ADDRESS;
        method = METHOD_WEATHER;
        addListener(method, resultListener);
        // Cleared before the request, so the get methods return null while a reply is pending or
        // if the lookup fails below.
        weatherString = "";
        // Retries loading the code table once, since the constructor may have run without a
        // context.
        if (codes == null || codes.isEmpty()) initializeCodes(context);
        if (codes == null || codes.isEmpty()) {
            errorMessage = ERROR_MESSAGE_CODE_EMPTY;
            errorCode = ERROR_CODE_CODE_EMPTY;
            sendMessage(method);
            return;
        }
        // cityLocation must match a key in the code file exactly; there is no fuzzy matching.
        String code = codes.get(cityLocation);
        if (TextUtils.isEmpty(code)) {
            errorCode = 3;
            errorMessage = "非常抱歉，您查询的城市不存在。";
            sendMessage(method);
            return;
        }
        // Unix time in whole seconds.
        long time = new Date().getTime() / 1000;

        // The code must parse as an int. The checksum c is time plus code, e.g. code 12345 at time
        // 1000 gives "&code=12345&t=1000&c=13345".
        send("&" + KEY_CODE + KEY_CODE_SEPARATOR + code + "&" + KEY_TIMESTAMP + KEY_CODE_SEPARATOR + time + "&" + KEY_CHECK + KEY_CODE_SEPARATOR + (time + Integer.valueOf(code)), false);
    }

    private void initializeCodes(Context context) {
        // Loads the table at most once; an existing non-empty table is kept.
        if (codes != null && !codes.isEmpty()) return;
        if (context == null) return;
        codes = parseInfo(context, KEY_CODE_FILE);
    }

    /**
     * Reads the "life" object; its "date" is copied and every advice array under life.info is
     * joined with single spaces into one string per key. Returns null if the stored reply is
     * empty, is not JSON, or lacks life or life.info.
     */
    private HashMap<String, String> resolveLife() {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(weatherString)) return null;
        JSONObject jsonObject = JSONUtils.createJSONObject(weatherString);
        if (jsonObject == null) return null;
        JSONObject jsonObjectInfo = JSONUtils.resolveJSONObject(jsonObject, KEY_LIFE);
        if (jsonObjectInfo == null) return null;
        result.put(KEY_DATE, JSONUtils.resolveString(jsonObjectInfo, KEY_DATE));
        JSONObject jsonObjectLife = JSONUtils.resolveJSONObject(jsonObjectInfo, KEY_INFO);

        if (jsonObjectLife == null) return null;

        result.put(KEY_KONGTIAO, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_KONGTIAO, SEPARATOR));
        result.put(KEY_DAISAN, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_DAISAN, SEPARATOR));
        result.put(KEY_ZIWAIXIAN, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_ZIWAIXIAN, SEPARATOR));
        result.put(KEY_YUNDONG, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_YUNDONG, SEPARATOR));
        result.put(KEY_GANMAO, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_GANMAO, SEPARATOR));
        result.put(KEY_XICHE, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_XICHE, SEPARATOR));
        result.put(KEY_DIAOYU, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_DIAOYU, SEPARATOR));
        result.put(KEY_GUOMIN, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_GUOMIN, SEPARATOR));
        result.put(KEY_WURAN, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_WURAN, SEPARATOR));
        result.put(KEY_CHUANYI, JSONUtils.resolveJSONArrayToJoin(jsonObjectLife, KEY_CHUANYI, SEPARATOR));
        return result;
    }
    /**
     * Fills realtime from the stored reply, writing an empty string for every group that is
     * missing so callers find the same keys either way. An empty reply sets the error fields and
     * leaves the previous realtime map unchanged.
     */
    private void resolveWeather() {
        if (TextUtils.isEmpty(weatherString)) {
            errorCode = 3;
            errorMessage = ERROR_MESSAGE_WEATHER_FAIL;
            return;
        }

        JSONObject jsonObject = JSONUtils.createJSONObject(weatherString);
        realtime = new HashMap<>();
        // Unparseable JSON leaves realtime as an empty map without setting any error.
        if (jsonObject == null) return;
        // "area" is expected to be an array of arrays, ordered province, city, area, each holding
        // its name at index 0.
        JSONArray jsonArrayArea = JSONUtils.resolveJSONArray(jsonObject, KEY_AREA);
        JSONArray jsonArrayTemp;//临时存放每个地区的字符串。
        if (jsonArrayArea != null) {
            jsonArrayTemp = JSONUtils.resolveJSONArray(jsonArrayArea, 0);
            realtime.put(KEY_PROVINCE, JSONUtils.resolveString(jsonArrayTemp, 0));
            jsonArrayTemp = JSONUtils.resolveJSONArray(jsonArrayArea, 1);
            realtime.put(KEY_CITY, JSONUtils.resolveString(jsonArrayTemp, 0));
            jsonArrayTemp = JSONUtils.resolveJSONArray(jsonArrayArea, 2);
            realtime.put(KEY_AREA, JSONUtils.resolveString(jsonArrayTemp, 0));
        } else {
            realtime.put(KEY_PROVINCE, "");
            realtime.put(KEY_CITY, "");
            realtime.put(KEY_AREA, "");
        }
        JSONObject jsonObjectTemp;
        JSONObject jsonObjectRealtime = JSONUtils.resolveJSONObject(jsonObject, KEY_REALTIME);
        // The realtime object carries time, pressure, feels-like, update time and date, with
        // nested weather (humidity, info, temperature) and wind (speed, direction, power) objects.
        if (jsonObjectRealtime != null) {
            realtime.put(KEY_TIME, JSONUtils.resolveString(jsonObjectRealtime, KEY_TIME));
            realtime.put(KEY_PRESSURE, JSONUtils.resolveString(jsonObjectRealtime, KEY_PRESSURE));
            realtime.put(KEY_FEELSLIKE, JSONUtils.resolveString(jsonObjectRealtime, KEY_FEELSLIKE));
            realtime.put(KEY_DATA_UPTIME, JSONUtils.resolveString(jsonObjectRealtime, KEY_DATA_UPTIME));
            realtime.put(KEY_DATE, JSONUtils.resolveString(jsonObjectRealtime, KEY_DATE));
            jsonObjectTemp = JSONUtils.resolveJSONObject(jsonObjectRealtime, KEY_WEATHER);
            if (jsonObjectTemp != null) {
                realtime.put(KEY_HUMIDITY, JSONUtils.resolveString(jsonObjectTemp, KEY_HUMIDITY));
                realtime.put(KEY_INFO, JSONUtils.resolveString(jsonObjectTemp, KEY_INFO));
                realtime.put(KEY_TEMPERATURE, JSONUtils.resolveString(jsonObjectTemp, KEY_TEMPERATURE));
            } else {
                realtime.put(KEY_TEMPERATURE, "");
                realtime.put(KEY_INFO, "");
                realtime.put(KEY_HUMIDITY, "");
            }
            jsonObjectTemp = JSONUtils.resolveJSONObject(jsonObjectRealtime, KEY_WIND);
            if (jsonObjectTemp != null) {
                realtime.put(KEY_WIND_SPEED, JSONUtils.resolveString(jsonObjectTemp, KEY_WIND_SPEED));
                realtime.put(KEY_WIND_DIRECT, JSONUtils.resolveString(jsonObjectTemp, KEY_WIND_DIRECT));
                realtime.put(KEY_WIND_POWER, JSONUtils.resolveString(jsonObjectTemp, KEY_WIND_POWER));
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
     * Builds one entry per element of "hourly_forecast", keyed by its "hour" value; a repeated
     * hour overwrites the earlier entry. Returns null if the stored reply is empty, is not JSON,
     * or lacks the array.
     */
    private HashMap<String, String> resolveHourly() {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(weatherString)) return null;
        JSONObject jsonObject = JSONUtils.createJSONObject(weatherString);
        if (jsonObject == null) return null;
        JSONArray jsonArrayArea = JSONUtils.resolveJSONArray(jsonObject, KEY_HOURLY);
        if (jsonArrayArea == null) return null;
        JSONObject jsonObjectTemp;
        StringBuffer stringBuffer;
        for (int i = 0; i < jsonArrayArea.length(); i++) {
            jsonObjectTemp = JSONUtils.resolveJSONObject(jsonArrayArea, i);
            // Value format is "info,temperature度,directionspeed级", e.g. info "晴", temperature 20,
            // direction "北风", speed 3 gives "晴,20度,北风3级".
            stringBuffer = new StringBuffer().append(JSONUtils.resolveString(jsonObjectTemp, KEY_INFO)).append(CITY_SEPARATOR + JSONUtils.resolveString(jsonObjectTemp, KEY_TEMPERATURE) + "度").append(CITY_SEPARATOR + JSONUtils.resolveString(jsonObjectTemp, KEY_WINDDIRECT) +
                    JSONUtils.resolveString(jsonObjectTemp, KEY_WINDSPEED) + "级");
            result.put(JSONUtils.resolveString(jsonObjectTemp, KEY_HOUR), stringBuffer.toString());
        }
        return result;
    }

    public HashMap<String, String> getFuture() {
        return resolveFuture();
    }

    /**
     * Builds one entry per element of the "weather" array, keyed by its "date", with a daytime
     * part followed by a night part.
     */
    private HashMap<String, String> resolveFuture() {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(weatherString)) return null;
        JSONObject jsonObject = JSONUtils.createJSONObject(weatherString);
        if (jsonObject == null) return null;
        JSONArray jsonArrayWeather = JSONUtils.resolveJSONArray(jsonObject, KEY_WEATHER);
        if (jsonArrayWeather == null) return null;
        JSONObject jsonObjectTemp;
        StringBuffer stringBuffer;
        JSONArray jsonArrayNight, jsonArrayDay;

        for (int i = 0; i < jsonArrayWeather.length(); i++) {
            jsonObjectTemp = JSONUtils.resolveJSONObject(jsonArrayWeather, i);
            stringBuffer = new StringBuffer();
            jsonArrayNight = JSONUtils.resolveJSONArray(JSONUtils.resolveJSONObject(jsonObjectTemp, KEY_INFO), KEY_NIGHT);
            jsonArrayDay = JSONUtils.resolveJSONArray(JSONUtils.resolveJSONObject(jsonObjectTemp, KEY_INFO), KEY_DAY);
            // Each day or night array is read by position: index 1 is the description, 2 the
            // temperature, 3 and 4 are joined with no separator, and 5 is the sunrise or sunset
            // time; index 0 is not read.
            stringBuffer = stringBuffer.append("白天：" + JSONUtils.resolveString(jsonArrayDay, 1) + "," + JSONUtils.resolveString(jsonArrayDay, 2) + "度," + JSONUtils.resolveString(jsonArrayDay, 3) + JSONUtils.resolveString(jsonArrayDay, 4) + ",," + JSONUtils.resolveString(jsonArrayDay, 5) + "日出")
                    .append(" 晚上：" + JSONUtils.resolveString(jsonArrayNight, 1) + "," + JSONUtils.resolveString(jsonArrayNight, 2) + "度," + JSONUtils.resolveString(jsonArrayNight, 3) + JSONUtils.resolveString(jsonArrayNight, 4) + ",," + JSONUtils.resolveString(jsonArrayNight, 5) + "日落");
            result.put(JSONUtils.resolveString(jsonObjectTemp, KEY_DATE), stringBuffer.toString());
        }
        return result;
    }
    /**
     * Returns the live array, not a copy, so a caller's changes persist until the next location
     * reply.
     */
    public String[] getLocationArray() {
        return location;
    }
    private void resolveLocation(String jsonString) {
        // Reset first, so any early return below leaves the default location in place.
        location = new String[]{"北京", "北京", "北京"};
        if (TextUtils.isEmpty(jsonString)) return;
        JSONObject jsonObject = JSONUtils.createJSONObject(jsonString);
        if (jsonObject == null) return;
        JSONArray jsonArrayTemp = JSONUtils.resolveJSONArray(jsonObject, KEY_AREA);
        if (jsonArrayTemp == null) return;
        // Element i of "area" supplies level i, read from index 0 of its inner array, in the same
        // layout resolveWeather reads.
        for (int i = 0; i < location.length; i++) {
            location[i] = JSONUtils.resolveString(JSONUtils.resolveJSONArray(jsonArrayTemp, i), 0);
        }
    }

}
