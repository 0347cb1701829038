/*
 * Tests the screens behind the main screen's find tab: the mole game, the advertisement list, the
 * rotating headline and the survey screen. openFromFind clicks a button on that tab and returns
 * the intent it starts, and each test builds the target activity from it. Network-backed screens
 * talk to StubServer, so tests wait for rows and check the recorded requests. Dialog buttons post
 * their work through a Handler, so press idles the main looper after each click.
 */
package com.galdevia.android.secretary.fragment;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.AdvertisementActivity;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.activity.MiceActivity;
import com.galdevia.android.secretary.activity.WebActivity;
import com.galdevia.android.secretary.widget.AdvertisementTextView;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindFragmentTest extends AppTest
{
    /** 在主界面的发现页点一个按钮，返回它要打开的界面的 Intent */
    public static Intent openFromFind(int buttonId)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_find)).performClick();
        // Idling lets the tab switch finish, so the tab's buttons exist before findViewById looks
        // them up.
        ShadowLooper.idleMainLooper();
        main.findViewById(buttonId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String row(ListView list, int i)
    {
        // Returns "" while the adapter is missing or too short, so waitUntil can poll before the
        // data arrives without throwing.
        if (list.getAdapter() == null || list.getAdapter().getCount() <= i) return "";
        return String.valueOf(list.getAdapter().getItem(i));
    }

    /** 点最近的对话框的按钮（按钮的监听经 Handler 送出） */
    private static void press(int which)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean requested(String c, String method, String name, String value)
    {
        for (Request r : StubServer.requests())
        {
            // A request matches when its c and method parameters match and the named parameter has
            // the given value; the first match ends the scan.
            if (c.equals(r.param("c")) && method.equals(r.param("method")) && value.equals(r.param(name))) return true;
        }
        return false;
    }

    @Test
    public void moleGameSaysHitOrMissAndKeepsTheCount()
    {
        Intent intent = openFromFind(R.id.find_button_mice);
        MiceActivity a = Robolectric.buildActivity(MiceActivity.class, intent).setup().get();
        TextView result = a.findViewById(R.id.mice_textview_result);
        TextView count = a.findViewById(R.id.mice_textview_count);
        // The result names one single-digit hole, with either the hit wording or the miss wording.
        Pattern p = Pattern.compile("(打中了！地鼠就在|没打中，地鼠在)(\\d)号洞。");
        int hits = 0;
        for (int i = 1; i <= 5; i++)
        {
            a.findViewById(R.id.mice_button_hole2).performClick();
            Matcher m = p.matcher(result.getText());
            assertTrue(m.matches());
            boolean hit = m.group(1).startsWith("打中");
            // Hole 2 is always the one clicked, so a hit must report hole 2 and a miss any other
            // hole.
            assertEquals(hit, m.group(2).equals("2"));
            if (hit) hits++;
            // The counter counts hits and total clicks; after, say, 3 clicks with 1 hit it reads
            // "打中 1 次，共 3 次".
            assertEquals("打中 " + hits + " 次，共 " + i + " 次", count.getText().toString());
        }
    }

    @Test
    public void advertisementListShowsAnAdWithItsQQAndLink()
    {
        Intent intent = openFromFind(R.id.find_button_advertisement);
        AdvertisementActivity a = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.advertisement_list);
        // Waiting for row 1 makes sure both ads have loaded before row 0 is checked.
        waitUntil(() -> row(list, 1).equals("盲人按摩预约服务上线 商家:示例按摩中心 类型:text"));
        assertEquals("春季读书节，好书五折起 商家:示例书店 类型:text", row(list, 0));

        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("示例书店的广告 春季读书节，好书五折起", shadowOf(dialog).getTitle().toString());
        assertEquals("春季读书节期间，全场图书五折起，满百包邮。", shadowOf(dialog).getMessage().toString());
        // The negative button copies the ad's QQ number to the clipboard.
        press(DialogInterface.BUTTON_NEGATIVE);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("10000001", cm.getPrimaryClip().getItemAt(0).getText().toString());
        list.performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the ad's link as the data of a new activity.
        assertEquals("http://shop.example/books", shadowOf(a).getNextStartedActivity().getDataString());
        // The request for ad 1 is recorded without blocking the click, so it is waited for.
        waitUntil(() -> requested("Ads", "text", "adsid", "1"));

        // 没有QQ和链接的广告
        list.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("商家没有留下Qq号码哦！可以到广告正文中寻找联系方式。", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("本商家没有提供外部链接可以打开哦。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headlineOnTheMainTabsRotatesAndOpensTheAd()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdvertisementTextView headline = main.findViewById(R.id.advertisement);
        waitUntil(() -> headline.getText().toString().equals("春季读书节，好书五折起"));
        // Advancing the main looper by 120 seconds runs the delayed rotation, so the headline
        // moves to the second ad.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertEquals("盲人按摩预约服务上线", headline.getText().toString());
        headline.performClick();
        assertEquals("示例按摩中心的广告 盲人按摩预约服务上线",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void surveyScreenAsksForTheSurveys()
    {
        WebActivity a = Robolectric.buildActivity(WebActivity.class).setup().get();
        ListView list = a.findViewById(R.id.web_listview_survey);
        // c=Survey 答的是问卷 id 的数组；Module2 只收以 { 开头的应答，所以界面显示模块报的错误
        waitUntil(() -> row(list, 0).equals("返回数据中没有json文本。"));
        // Besides the request's c and method, this checks that parameter c holds "Survey".
        assertTrue(requested("Survey", "getqid", "c", "Survey"));
    }
}
