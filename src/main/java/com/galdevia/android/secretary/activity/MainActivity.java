/*
 * Hosts four pages in a ViewPager kept in step with a RadioGroup of tabs. It toggles a repeating
 * countdown alarm whenever it receives ACTION_COUNTDOWN, either at creation or through
 * onNewIntent. State shared with CountdownBroadcast lives in statics. isCountdown decides whether
 * the next action starts or stops the countdown. speaking is created in onCreate and released in
 * onDestroy, so speak reads text aloud only while this activity exists. Starting schedules a
 * broadcast every minute through one PendingIntent; stopping cancels that same PendingIntent and
 * the countdown notification.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.broadcast.CountdownBroadcast;
import com.galdevia.android.secretary.fragment.AmusementFragment;
import com.galdevia.android.secretary.fragment.FindFragment;
import com.galdevia.android.secretary.fragment.MineFragment;
import com.galdevia.android.secretary.fragment.SecretaryFragment;
import com.galdevia.android.secretary.module.Speaking;
import com.galdevia.android.secretary.service.MessageService;

/**
 * 主界面：秘书、娱乐、发现、我的四个页面，并负责开始和停止倒计时。
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * 倒计时快捷方式和倒计时通知的停止按钮都用这个动作打开主界面。
     */
    public static final String ACTION_COUNTDOWN = "com.galdevia.android.secretary.COUNTDOWN";
    // 每分钟一次
    private static final long COUNTDOWN_INTERVAL = 60 * 1000;

    // 是否正在倒计时
    private static boolean isCountdown = false;
    // 语音合成，CountdownBroadcast 通过 speak 使用
    private static Speaking speaking;

    // 标签顺序与页面顺序一致
    private int[] tabIds = {R.id.main_tab_secretary, R.id.main_tab_amusement,
            R.id.main_tab_find, R.id.main_tab_mine};
    private ViewPager vp;

    /**
     * 朗读文字，主界面不存在时什么也不做。
     */
    public static void speak(String content) {
        // speaking is null before onCreate and after onDestroy, so calls arriving then are dropped
        // without a sound.
        if (speaking != null) {
            speaking.speaking(content);
        }
    }

    public static void setIsCountdown(boolean countdown) {
        // Public so other code can set the flag too; handleIntent's toggle follows whatever value
        // was set last.
        isCountdown = countdown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A newer instance replaces any earlier one in the static field.
        speaking = new Speaking(this);
        initial();
        //启动站内信检查服务
        MessageService.startService(this);
        // 重建时 intent 还是原来的，不再重复开始或停止倒计时
        if (savedInstanceState == null) {
            handleIntent(getIntent());
            AboutActivity.update(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest action. handleIntent toggles again, so
        // a second ACTION_COUNTDOWN stops a running countdown.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 主界面没有上一级
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Stopped and cleared here, so speak finds null and does nothing once this activity is
        // destroyed.
        if (speaking != null) {
            speaking.stop();
            speaking = null;
        }
        super.onDestroy();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Linear search of tabIds turns the checked button id into a page index, e.g.
        // main_tab_find gives 2.
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == checkedId) {
                vp.setCurrentItem(i);
            }
        }
    }

    private void initial() {
        vp = findViewById(R.id.main_container);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return tabIds.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Positions follow tabIds order; position 3, and any other value, falls to
                // MineFragment.
                switch (position) {
                    case 0:
                        return new SecretaryFragment();
                    case 1:
                        return new AmusementFragment();
                    case 2:
                        return new FindFragment();
                    default:
                        return new MineFragment();
                }
            }
        });
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Swiping checks the matching tab. That calls onCheckedChanged back with the page that
            // is already current.
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) findViewById(tabIds[position])).setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tabs);
        // The listener is attached before the initial tab is checked, so that first check also
        // goes through onCheckedChanged.
        tabs.setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(tabIds[vp.getCurrentItem()])).setChecked(true);
    }

    /**
     * 倒计时动作：没有倒计时就开始，正在倒计时就停止。
     */
    private void handleIntent(Intent intent) {
        // A missing intent, or any other action, leaves the countdown state unchanged.
        if (intent == null || !ACTION_COUNTDOWN.equals(intent.getAction())) {
            return;
        }
        if (isCountdown) {
            stopCountdown();
        } else {
            startCountdown();
        }
    }

    /**
     * 与 CountdownBroadcast 取消时用同一个 PendingIntent（同一组件、请求码0）。
     */
    private PendingIntent countdownSender() {
        Intent intent = new Intent(getApplicationContext(), CountdownBroadcast.class);
        // Start and stop both build this same broadcast PendingIntent, so cancel matches the alarm
        // that was scheduled. FLAG_UPDATE_CURRENT reuses any existing one.
        return PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startCountdown() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // 与 CountdownBroadcast 读取同一个设置，默认60分钟
        String countdown = sp.getString(CountdownSettingsActivity.COUNTDOWN_TIME,
                CountdownSettingsActivity.COUNTDOWN_TIME_DEFAULT).trim();
        // CountdownBroadcast.makeZero runs before the first alarm is scheduled, and stopCountdown
        // calls it again.
        CountdownBroadcast.makeZero();
        // RTC_WAKEUP with a first trigger at now + 60000 ms means a start at time t fires at t+1
        // min, t+2 min and so on, waking the device if needed.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // 一分钟后第一次触发，之后每分钟一次
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + COUNTDOWN_INTERVAL,
                COUNTDOWN_INTERVAL, countdownSender());
        setIsCountdown(true);
        // MediaPlayer.create returns null when the sound cannot be prepared, hence the check.
        MediaPlayer player = MediaPlayer.create(this, R.raw.countdown_start);
        if (player != null) {
            player.start();
        }
        // The setting is used here only for the message. A stored " 30 " gives countdown_countdown
        // + "30" + countdown_minute.
        String content = getString(R.string.countdown_countdown) + countdown + getString(R.string.countdown_minute);
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
        speak(content);
    }

    private void stopCountdown() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Cancels the repeating alarm that matches countdownSender, the one startCountdown
        // scheduled.
        am.cancel(countdownSender());
        CountdownBroadcast.makeZero();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the countdown notification by the id stored in R.integer.countdown.
        nm.cancel(getResources().getInteger(R.integer.countdown));
        setIsCountdown(false);
        MediaPlayer player = MediaPlayer.create(this, R.raw.countdown_stop);
        if (player != null) {
            player.start();
        }
        Toast.makeText(this, R.string.countdown_stop, Toast.LENGTH_SHORT).show();
        speak(getString(R.string.countdown_stop));
    }
}
