/*
 * Lets the user pick a location in three levels (province, city, area) from a map of region names
 * to their child names, and shows weather for the chosen area as a list. Picking a province opens
 * the city dialog, and picking a city opens the area dialog. Picking an area calls weather(),
 * whose callback on success shows the realtime view through showInfo. showInfo also overwrites
 * province, city and area from the result. The list always ends with four category rows, and a
 * tapped row is mapped to a category by its distance from the end. The selection comes from the
 * saved Bundle on re-creation, otherwise from activity preferences, and is written back to
 * preferences in onDestroy.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Weather1;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 天气活动
 */
public class WeatherActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Matched in onActivityResult to recognise the result of the search screen started by
     * searchOption.
     */
    private static final int REQUIRE_SEARCH_CODE = 0;//启动搜索界面请求码
    private static final int TYPE_PROVINCE = 0;//选择省份类型
    private static final int TYPE_CITY = 1;//选择城市类型
    private static final int TYPE_AREA = 2;//选择具体位置类型
    /**
     * These four values equal a row's distance from the end of infos, which onItemClick uses to
     * pick a category; they share numbers with TYPE_CITY and TYPE_AREA but are only used in
     * separate switches.
     */
    private static final int TYPE_FUTURE = 1;//点击选择项未来天气类型
    private static final int TYPE_HOUR = 2;//点击选择项今天逐小时类型
    private static final int TYPE_LIFE = 3;//点击选择项生活指数类型
    private static final int TYPE_REALTIME = 4;//点击选择项实况天气类型
    private static final String KEY_PROVINCE = "province";//持久化存储省份Key
    private static final String KEY_CITY = "city";//持久化存储城市Key
    private static final String KEY_AREA = "area";//持久化存储位置Key

    /**
     * Loaded in initial() and reloaded by getCityItem if it is empty; the key "中国" holds the
     * province list.
     */
    private HashMap<String, String> cities;//Key为地区名称，value为其下一级城市列表字符串，逗号分隔
    private Button provinceButton, cityButton, areaButton;
    private ListView info;//未来、逐小时、生活指数、实况天气列表
    /**
     * Detail rows come first, then always realtime, life, hour and future in that order;
     * onItemClick depends on that tail order.
     */
    private String[] infos;//各类天气信息列表
    private Weather1 weather;
    /**
     * Each is an empty string when nothing has been chosen or stored.
     */
    private String province, city, area;//省份、城市、区县
    private SharedPreferences sp;

    public static Intent newIntent(Context context) {
        return new Intent(context, WeatherActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        initial();
        if (savedInstanceState != null) resumeData(savedInstanceState);
        else {
            // With no stored selection, defaults to the first province, then its first city, then
            // that city's first area; each level is looked up only if the one above returned
            // items.
            if(TextUtils.isEmpty(province)&&TextUtils.isEmpty(city)&&TextUtils.isEmpty(area)){
                String[] items=getCityItem("中国");
                if(items!=null&&items.length>=1) {
                    province=items[0];
                    items=getCityItem(province);
                    if(items!=null&&items.length>=1) {
                        city=items[0];
                        items=getCityItem(city);
                        if(items!=null&&items.length>=1) area=items[0];
                    }
                }
            }
            // Weather is fetched only when all three levels are set; otherwise the buttons keep
            // their layout text and nothing is requested.
            if(!TextUtils.isEmpty(province)&&!TextUtils.isEmpty(city)&&!TextUtils.isEmpty(area)){
                weather(area);
                provinceButton.setText(province);
                cityButton.setText(city);
                areaButton.setText(area);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search gives no result, so nothing is fetched.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case REQUIRE_SEARCH_CODE:
                if (data == null) return;
                // The keyword is used directly as the location name; the buttons change only when
                // the realtime result arrives in showInfo.
                String name = SearchActivity.getKeyword(data);
                if (!TextUtils.isEmpty(name)) weather(name);
                break;
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather, menu);
    }

    @Override
    protected boolean searchOption() {
        startActivityForResult(SearchActivity.newIntent(this,"weather"), REQUIRE_SEARCH_CODE);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by resumeData, which also fetches the weather again.
        outState.putString(KEY_PROVINCE, province);
        outState.putString(KEY_CITY, city);
        outState.putString(KEY_AREA, area);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // commit writes synchronously, so initial() on the next start reads these values back.
        sp.edit().putString(KEY_PROVINCE, province).putString(KEY_CITY, city).putString(KEY_AREA, area).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example with 12 rows (8 detail rows plus 4 categories): position 8 gives 4 (realtime), 9
        // gives 3 (life), 10 gives 2 (hour), 11 gives 1 (future); detail rows give values above 4
        // and match no case.
        switch (infos.length - position) {
            case TYPE_FUTURE://未来天气
                showInfo(TYPE_FUTURE);
                break;
            case TYPE_HOUR:
                showInfo(TYPE_HOUR);
                break;
            case TYPE_LIFE:
                showInfo(TYPE_LIFE);
                break;
            case TYPE_REALTIME:
                showInfo(TYPE_REALTIME);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weather_button_province://省份
                showCityList(TYPE_PROVINCE, "中国");
                break;

            case R.id.weather_button_city://城市
                // With no province chosen yet, the click is forwarded to the province button so
                // the chain starts at the top level.
                if (!TextUtils.isEmpty(province)) showCityList(TYPE_CITY, province);
                else provinceButton.performClick();
                break;

            case R.id.weather_button_area://位置
                // Likewise falls back to the city button, which may in turn fall back to the
                // province button.
                if (!TextUtils.isEmpty(city)) showCityList(TYPE_AREA, city);
                else cityButton.performClick();
                break;
        }
    }

    /**
     * 初始化数据
     */
    private void initial() {
        // Preferences private to this activity, keyed by the KEY_* constants.
        sp = getPreferences(MODE_PRIVATE);
        weather = new Weather1(this,0);
        cities=weather.getCities(this);
        provinceButton = (Button) findViewById(R.id.weather_button_province);
        provinceButton.setOnClickListener(this);
        cityButton = (Button) findViewById(R.id.weather_button_city);
        cityButton.setOnClickListener(this);
        areaButton = (Button) findViewById(R.id.weather_button_area);
        areaButton.setOnClickListener(this);
        info = (ListView) findViewById(R.id.weather_listview_info);
        info.setOnItemClickListener(this);
        ToolUtil.initialListView(WeatherActivity.this, info);
        // Read after the views are bound; an empty string means no stored selection.
        province = sp.getString(KEY_PROVINCE, "");
        city = sp.getString(KEY_CITY, "");
        area = sp.getString(KEY_AREA, "");
    }

    /**
     * 获取指定城市下一级城市列表字符串数组
     *
     * @param province 城市名称
     * @return 城市列表字符串数组
     */
    private String[] getCityItem(String province) {
        // Retries the load lazily in case it returned nothing in initial().
        if (cities == null || cities.isEmpty()) cities = weather.getCities(this);
        // Both failure paths only show a toast and then return null at the end.
        if (cities == null || cities.isEmpty()) Toast.makeText(this, R.string.weather_city_empty, Toast.LENGTH_SHORT).show();
        else {
            String cityStr = cities.get(province);
            if (cityStr == null || cityStr.equals("")) Toast.makeText(this, R.string.weather_city_empty_code, Toast.LENGTH_SHORT).show();
            else return cityStr.split(",");
        }
        return null;
    }

    /**
     * 展示城市列表
     *
     * @param type     列表类型
     * @param showCode 上一级地区名称
     */
    private void showCityList(int type, String showCode) {
        final String[] items = getCityItem(showCode);
        // Covers both a null return from getCityItem and an empty split result.
        if (items == null || items.length < 1) {//无城市列表，无法选择
            Toast.makeText(this, "没有城市列表，无法选择", Toast.LENGTH_SHORT).show();
            return;
        }
        String title="";
        switch (type){
            case TYPE_PROVINCE:
                title=getString(R.string.select_province_dialog);
                break;
            case TYPE_CITY:
                title=getString(R.string.select_city_dialog);
                break;
            case TYPE_AREA:
                title=getString(R.string.select_area_dialog);
                break;
        }
        DialogUtil.showDialog(this, title, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Province and city are stored right away and open the next level's dialog; an
                // area pick only sets the button text, and the area field is set later from the
                // realtime result.
                switch (type) {
                    case TYPE_PROVINCE:
                        province = items[which];
                        provinceButton.setText(province);
                        showCityList(TYPE_CITY, province);
                        break;

                    case TYPE_CITY:
                        city = items[which];
                        cityButton.setText(city);
                        showCityList(TYPE_AREA, city);
                        break;

                    case TYPE_AREA:
                        areaButton.setText(items[which]);
                        weather(items[which]);
                        break;
                }
                // Dismisses this dialog after the next level's dialog has already been requested.
                dialog.dismiss();
            }
        });
    }

    /**
     * 获取天气
     *
     * @param name 位置名称
     */
    private void weather(String name) {
        ToolUtil.connectListView(this, info);
        Log.i("weathermethod","name:"+name);
        // A failure shows its message in the list; success shows the realtime view.
        weather.getWeather(this, name, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                Log.i("weathermethod","code;"+code+" message:"+message);
                // Any code other than success is treated as an error, and its message replaces the
                // list content.
                if (code != Module2.ERROR_CODE_SUCCESS) ToolUtil.showErrorListView(WeatherActivity.this, info, message);
                else showInfo(TYPE_REALTIME);//获取天气后立即显示实况天气详细信息
            }
        });
    }

    /**
     * 展示天气信息
     *
     * @param type 信息类型
     */
    private void showInfo(int type) {
        // Rows are joined with "=" into one buffer and split at the end, so "=" is the row
        // separator and a value containing it would become extra rows.
        HashMap<String, String> type_info = null;
        String date = "", time = "", info = "", direct = "", power = "", windspeed = "",
                temperature = "", feelslike = "", humidity = "", pressure = "";
        switch (type) {
            case TYPE_FUTURE://未来天气
                type_info = weather.getFuture();
                break;

            case TYPE_HOUR://今天逐小时
                type_info = weather.getHourly();
                break;

            case TYPE_LIFE://生活指数
                type_info = weather.getLife();
                break;

            case TYPE_REALTIME://实况天气
                type_info = weather.getRealtime();
                break;
        }
        // With no data, only the four category rows are shown, so positions 0 to 3 map to
        // realtime, life, hour and future.
        if (type_info == null || type_info.isEmpty()) {
            Toast.makeText(WeatherActivity.this, R.string.weather_info_empty, Toast.LENGTH_SHORT).show();
            infos = new String[]{getString(R.string.realtime_weather), getString(R.string.life_weather),
                    getString(R.string.hour_weather), getString(R.string.future_weather)};
            ToolUtil.showListView(WeatherActivity.this, this.info, infos);
            return;
        }
        StringBuffer buffer = new StringBuffer();
        switch (type) {
            case TYPE_FUTURE://未来天气
                // HashMap iteration order is unspecified, which is why the future rows are sorted
                // below.
                for (String key : type_info.keySet()) {
                    buffer.append(key + "日：" + type_info.get(key) + "=");
                }
                // The trailing "=" is removed because the category rows appended later start with
                // their own "=", and a doubled separator would produce an empty row.
                if (buffer.length() != 0) buffer.deleteCharAt(buffer.length() - 1);//删除最后一个分隔符
                break;

            case TYPE_HOUR://今天逐小时
                for (String key : type_info.keySet()) {
                    buffer.append(key + "点：" + type_info.get(key) + "=");
                }
                if (buffer.length() != 0) buffer.deleteCharAt(buffer.length() - 1);//删除最后一个分隔符
                break;

            case TYPE_LIFE://生活指数
                {
                    // Missing keys give null, which string concatenation shows as "null".
                    String umbrella = type_info.get("daisan");//带伞
                    String dressing = type_info.get("chuanyi");//穿衣
                    String airConditioning = type_info.get("kongtiao");//空调
                    String cold = type_info.get("ganmao");//感冒
                    String sport = type_info.get("yundong");//运动
                    String pollution = type_info.get("wuran");//污染
                    String ultraviolet = type_info.get("ziwaixian");//紫外线
                    String allergy = type_info.get("guomin");//过敏
                    String fishing = type_info.get("diaoyu");//钓鱼
                    String carWash = type_info.get("xiche");//洗车
                    buffer.append("日期：" + type_info.get("date"));
                    buffer.append("=带伞：" + umbrella);
                    buffer.append("=穿衣：" + dressing);
                    buffer.append("=空调：" + airConditioning);
                    buffer.append("=感冒：" + cold);
                    buffer.append("=运动：" + sport);
                    buffer.append("=污染：" + pollution);
                    buffer.append("=紫外线：" + ultraviolet);
                    buffer.append("=过敏：" + allergy);
                    buffer.append("=钓鱼：" + fishing);
                    buffer.append("=洗车：" + carWash);
                }
                break;

            case TYPE_REALTIME://实况天气
                // The realtime result overwrites the selection and buttons, so later saves store
                // the names the server returned.
                this.province = type_info.get("province");
                provinceButton.setText(this.province);
                city = type_info.get("city");
                cityButton.setText(city);
                area = type_info.get("area");
                areaButton.setText(area);
                date = type_info.get("date");//日期
                time = type_info.get("time");//时分秒
                info = type_info.get("info");//天气实况
                direct = type_info.get("direct");//风向
                power = type_info.get("power");//风力
                windspeed = type_info.get("windspeed");//平均风速（米/秒）
                temperature = type_info.get("temperature");//气温（摄氏度）
                feelslike = type_info.get("feelslike_c");//体感温度（摄氏度）
                humidity = type_info.get("humidity");//相对湿度（百分比）
                pressure = type_info.get("pressure");//气压（帕）
                buffer.append("时间：" + date + " " + time);
                buffer.append("=" + info);
                buffer.append("=气温：" + temperature + "度");//摄氏度
                buffer.append("=体感温度：" + feelslike + "度");//摄氏度
                buffer.append("=" + direct + " " + power);//风向 风力
                buffer.append("=风速:" + windspeed + "米/秒");
                buffer.append("=空气湿度：" + humidity + "%");//百分比
                buffer.append("=气压：" + pressure + "帕");
                break;
        }
        // Stays empty for types other than future, so the copy loop below does nothing for them.
        String[] array = new String[]{};
        if (type == TYPE_FUTURE) {
            array = buffer.toString().split("=");//日期列表
            // Plain string order: for example, "10日…" sorts before "9日…" because '1' is less than
            // '9'.
            Arrays.sort(array);//排列
        }
        buffer.append("=" + getString(R.string.realtime_weather));
        buffer.append("=" + getString(R.string.life_weather));
        buffer.append("=" + getString(R.string.hour_weather));
        buffer.append("=" + getString(R.string.future_weather));
        infos = buffer.toString().split("=");
        // Overwrites the first array.length rows, which hold the same future rows unsorted, with
        // the sorted ones; the category rows after them stay in place.
        if (type == TYPE_FUTURE) for (int i = 0; i < array.length; i++) infos[i] = array[i];//未来天气排列好后放入
        ToolUtil.showListView(this, this.info, infos);
    }

    /**
     * 恢复数据
     *
     * @param savedInstanceState 包含保存数据的包
     */
    private void resumeData(Bundle savedInstanceState) {
        // A missing key gives an empty string, and weather(area) is still called with it.
        province = savedInstanceState.getString(KEY_PROVINCE, "");
        provinceButton.setText(province);
        city = savedInstanceState.getString(KEY_CITY, "");
        cityButton.setText(city);
        area = savedInstanceState.getString(KEY_AREA, "");
        areaButton.setText(area);
        weather(area);
    }
}
