/*
 * Hosts CountdownSettingFragment as its only screen and defines the preference keys for countdown
 * time and alert, with their default values stored as strings.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.CountdownSettingFragment;

/**
 * 倒数提醒设置
 */
public class CountdownSettingsActivity extends BaseFragmentActivity {
    public static final String COUNTDOWN_TIME = "countdown_time";
    public static final String COUNTDOWN_ALERT = "countdown_alert";
    public static final String COUNTDOWN_TIME_DEFAULT = "60";   //倒数计时默认值
    public static final String COUNTDOWN_ALERT_DEFAULT = "10";  //提醒默认值

    @Override
    protected Fragment createFragment() {
        return new CountdownSettingFragment();
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, CountdownSettingsActivity.class);
    }

    /**
     * Left empty, so this screen adds no items to the options menu.
     */
    @Override
    protected void createOptionMenu(Menu menu) {
    }
}
