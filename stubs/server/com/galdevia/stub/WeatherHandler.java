// 桩服务器的一部分：代替 360 天气服务 http://cloud.tq.360.cn/weather/city/<城市代码>?app=tq360。
package com.galdevia.stub;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * module/Weather1 的 GET /weather/city/<代码>（主机没有 c 参数，注册为兜底处理器）。
 * 各城市代码的天气在 stubs/data/weather.json：place（省、市、区县名）、realtime、hourly、days、life、sun（日出、日落）。
 * 应答是 Weather1 读取的字段：
 * <pre>
 * {"area":[["省"],["市"],["区县"]],
 *  "realtime":{"date","time","dataUptime","pressure","feelslike_c","weather":{"humidity","info","temperature"},"wind":{"windspeed","direct","power"}},
 *  "hourly_forecast":[{"hour","info","temperature","wind_direct","wind_speed"}],
 *  "weather":[{"date","info":{"day":["",天气,气温,风向,风力,日出],"night":["",天气,气温,风向,风力,日落]}}],
 *  "life":{"date","info":{"kongtiao":[..],"daisan":[..],...}}}
 * </pre>
 * 日期从今天算起。代码不在数据里时回复 Module2 读取的 {"errno":3,"errmsg":..}。
 */
public class WeatherHandler implements Handler {
    public static final String HOST = "cloud.tq.360.cn";
    private static final String PREFIX = "/weather/city/";
    /** 没有这个城市代码 */
    public static final int ERRNO_NO_CITY = 3;

    private static Map<String, Object> data;

    @Override
    @SuppressWarnings("unchecked")
    public String handle(Request r) throws IOException {
        String code = r.path.startsWith(PREFIX) ? r.path.substring(PREFIX.length()) : "";
        Map<String, Object> city = (Map<String, Object>) data().get(code);
        if (city == null) throw new Failure(ERRNO_NO_CITY, "没有城市代码为 " + code + " 的天气。");

        LocalDate today = LocalDate.now();
        Json.Arr area = new Json.Arr();
        for (Object name : (List<Object>) city.get("place")) area.add(new Json.Arr().add(name));

        Map<String, Object> now = (Map<String, Object>) city.get("realtime");
        Json.Obj realtime = new Json.Obj()
                .put("date", today.toString())
                .put("time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")))
                .put("dataUptime", String.valueOf(System.currentTimeMillis() / 1000))
                .put("pressure", now.get("pressure"))
                .put("feelslike_c", now.get("feelslike_c"))
                .put("weather", new Json.Obj().put("humidity", now.get("humidity")).put("info", now.get("info"))
                        .put("temperature", now.get("temperature")))
                .put("wind", new Json.Obj().put("windspeed", now.get("windspeed")).put("direct", now.get("direct"))
                        .put("power", now.get("power")));

        List<Object> sun = (List<Object>) city.get("sun");
        Json.Arr days = new Json.Arr();
        List<Object> dayList = (List<Object>) city.get("days");
        for (int i = 0; i < dayList.size(); i++) {
            Map<String, Object> d = (Map<String, Object>) dayList.get(i);
            days.add(new Json.Obj().put("date", today.plusDays(i).toString())
                    .put("info", new Json.Obj().put("day", half((List<Object>) d.get("day"), sun.get(0)))
                            .put("night", half((List<Object>) d.get("night"), sun.get(1)))));
        }

        return new Json.Obj()
                .put("area", area)
                .put("realtime", realtime)
                .put("hourly_forecast", city.get("hourly"))
                .put("weather", days)
                .put("life", new Json.Obj().put("date", today.toString()).put("info", city.get("life")))
                .toString();
    }

    /** 白天或夜间：下标 0 不用，1 天气、2 气温、3 风向、4 风力、5 日出或日落 */
    private static Json.Arr half(List<Object> values, Object sun) {
        Json.Arr result = new Json.Arr().add("");
        for (Object v : values) result.add(v);
        return result.add(sun);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, Object> data() throws IOException {
        if (data == null) {
            data = (Map<String, Object>) Json.load("stubs/data/weather.json");
        }
        return data;
    }
}
