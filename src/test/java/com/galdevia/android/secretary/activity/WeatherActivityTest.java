/*
 * Tests the weather screen as it is reached from the main screen's weather button. Places are
 * chosen through three chained list dialogs (province, city, area) or through a name search that
 * runs SearchActivity and hands its result back. The assertions read the info list as strings and
 * wait for rows because weather data arrives after the clicks. The chosen place must survive
 * destroying and rebuilding the activity, and an unknown name must replace the rows with an error.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeatherActivityTest extends AppTest
{
    private static List<String> rows(WeatherActivity activity)
    {
        // The adapter is read again on every call, because clicking a row or changing place
        // replaces the list contents.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.weather_listview_info)).getAdapter();
        List<String> rows = new ArrayList<>();
        // Items are turned into text with String.valueOf, so rows are compared by their displayed
        // strings.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    private static String text(Activity activity, int id)
    {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    private static void pick(int index)
    {
        // Each pick clicks the newest dialog, so successive picks go to the province, city and
        // area dialogs in the order they open.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
    }

    /** 打开天气的菜单搜索，在搜索界面输入地名，把结果交回天气界面 */
    private static void search(WeatherActivity activity, String name)
    {
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The menu item starts SearchActivity for a result; its intent is used to build the search
        // screen and again to match the result that is fed back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_edittext_search)).setText(name);
        search.findViewById(R.id.search_button_search).performClick();
        // The search screen's result code and intent are delivered to the weather screen as if the
        // search activity had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    private static void waitForRow(WeatherActivity activity, String row)
    {
        waitUntil(() -> rows(activity).contains(row));
    }

    @Test
    public void picksAndSearchesPlacesShowsTheirWeatherAndKeepsTheLast()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.secretary_button_weather).performClick();
        // The intent that the weather button starts is kept so the same intent can reopen the
        // screen later.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class, intent).setup();
        WeatherActivity activity = controller.get();
        // 第一次打开：第一个省、市、区县
        waitForRow(activity, "气温：30度");
        assertEquals("广州", text(activity, R.id.weather_button_area));

        // 选浙江、杭州、萧山
        activity.findViewById(R.id.weather_button_province).performClick();
        // Index 1 in the province dialog, 0 in the city dialog, 1 in the area dialog.
        pick(1);
        pick(0);
        pick(1);
        waitForRow(activity, "气温：25度");
        assertEquals("浙江", text(activity, R.id.weather_button_province));
        assertEquals("杭州", text(activity, R.id.weather_button_city));
        assertEquals("萧山", text(activity, R.id.weather_button_area));
        List<String> rows = rows(activity);
        assertTrue(rows.contains("多云"));
        assertTrue(rows.contains("东风 2级"));
        // 末尾四行：实时、生活指数、逐小时、未来
        ListView list = activity.findViewById(R.id.weather_listview_info);
        int n = rows.size();
        // With the four expandable rows last, n - 3 is the second of them; after the click,
        // rows(activity).get(1) must hold the text beginning "带伞：".
        list.performItemClick(null, n - 3, 0);
        assertTrue(rows(activity).toString(), rows(activity).get(1).startsWith("带伞：") && rows(activity).get(1).contains("夜间有小雨"));
        // Later positions are taken from the current row count, since each click changes the list
        // length.
        list.performItemClick(null, rows(activity).size() - 2, 0);
        assertTrue(rows(activity).contains("14点：阴,25度,东风2级"));
        list.performItemClick(null, rows(activity).size() - 1, 0);
        String first = rows(activity).get(0);
        assertTrue(first, first.contains("日：白天：阴,26度,东风2级") && first.contains("晚上：小雨,20度"));

        // 按名称搜索南京
        search(activity, "南京");
        waitForRow(activity, "气温：22度");
        assertEquals("江苏", text(activity, R.id.weather_button_province));

        // 再次打开，仍是南京
        controller.pause().stop().destroy();
        WeatherActivity again = Robolectric.buildActivity(WeatherActivity.class, intent).setup().get();
        assertEquals("南京", text(again, R.id.weather_button_area));
        waitForRow(again, "气温：22度");
    }

    @Test
    public void unknownPlaceShowsTheErrorNotThePreviousWeather()
    {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        waitForRow(activity, "气温：30度");
        search(activity, "火星");
        // The error row must replace the earlier weather rows rather than be added to them.
        waitForRow(activity, "非常抱歉，您查询的城市不存在。");
        assertFalse(rows(activity).contains("气温：30度"));
    }
}
