/*
 * A settings screen loaded from R.xml.settings whose entries open other screens instead of storing
 * values. onCreatePreferences attaches this fragment as the click listener to five keys.
 * onPreferenceClick first maps the clicked key to an index and then starts the target that matches
 * that index.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.CountdownSettingsActivity;
import com.galdevia.android.secretary.activity.DisplaySettingsActivity;
import com.galdevia.android.secretary.activity.TestActivity;
import com.galdevia.android.secretary.activity.TtsSettingsActivity;
import com.galdevia.android.secretary.tool.ToolUtil;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener
{
    /**
     * Each key must match a preference key in R.xml.settings for the click listener to be
     * attached.
     */
    private static final String PERMISSION_SETTINGS = "permission_settings";   //权限管理
    private static final String TTS_SETTINGS = "tts_settings";                //语音合成
    private static final String COUNTDOWN_SETTINGS = "countdown_settings";            //倒数日
    private static final String DISPLAY_SETTINGS = "display_settings";               //显示设置

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        //设置布局
        setPreferencesFromResource(R.xml.settings, rootKey);
        //设置监听事件
        String[] key =
        {
            PERMISSION_SETTINGS,
            TTS_SETTINGS,
            COUNTDOWN_SETTINGS,
            DISPLAY_SETTINGS,
            "temp_settings"         //测试
        };
        for (int i = 0; i < key.length; i++)
        {
            Preference preference = findPreference(key[i]);
            // A key that is absent from the XML gives null and is skipped, so the key list can
            // hold more entries than the layout.
            if (preference != null)
            {
                preference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        //判断点击的是哪个设置项
        int index = -1;
        switch (preference.getKey())
        {
            case PERMISSION_SETTINGS:     //权限管理
                index = 1;
                break;
            case TTS_SETTINGS:            //语音合成
                index = 2;
                break;
            case COUNTDOWN_SETTINGS:      //倒数日
                index = 3;
                break;
            case DISPLAY_SETTINGS:        //显示设置
                index = 4;
                break;
            case "temp_settings":         //为了测试
                // There is no break here; the case falls into default, which only breaks, so index
                // stays 0.
                index = 0;
            default:
                break;
        }
        switch (index)
        {
            case 0:
                startActivity(TestActivity.newIntent(getActivity()));
                break;
            case 1:
                //跳转到系统权限管理
                ToolUtil.goSystemPrivacy(getActivity());
                break;
            case 2:
                //跳转到语音合成界面
                startActivity(TtsSettingsActivity.newIntent(getActivity()));
                break;
            case 3:
                //跳转到倒数日界面
                startActivity(new Intent(getActivity(), CountdownSettingsActivity.class));
                break;
            case 4:
                //跳转到显示设置
                startActivity(DisplaySettingsActivity.newIntent(getActivity()));
                break;
        }
        // Returning true marks every click as consumed, including clicks that matched no key.
        return true;
    }
}
