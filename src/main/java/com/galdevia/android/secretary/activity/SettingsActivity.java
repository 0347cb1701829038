/*
 * Hosts SettingsFragment as this activity's single fragment and adds nothing to the options menu;
 * newIntent builds the intent that launches it, and the two public string constants name the
 * welcome and goodbye sound settings.
 */
package com.galdevia.android.secretary.activity;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galdevia.android.secretary.fragment.SettingsFragment;

public class SettingsActivity extends BaseFragmentActivity {

    //启动音效
    public static final String WELCOME_SOUND = "welcome_sound";
    //退出音效
    public static final String GOODBYE_SOUND = "goodbye_sound";

    @Override
    protected Fragment createFragment() {
        return new SettingsFragment();
    }

    @Override
    protected void createOptionMenu(Menu menu) {

    }

    public static Intent newIntent(FragmentActivity packageContext) {
        return new Intent(packageContext, SettingsActivity.class);
    }
}
