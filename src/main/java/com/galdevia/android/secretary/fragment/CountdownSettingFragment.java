/*
 * Settings screen for the countdown timer, built from R.xml.countdown_settings. countdown_time and
 * countdown_alert share one change listener that copies each value into the preference summary
 * and, for a non-list preference, refuses anything that is not a whole number fitting an int. A
 * third preference adds a launcher shortcut whose intent uses the COUNTDOWN action.
 * bindPreferenceSummaryToValue also runs the stored value through the listener once, so summaries
 * are filled as soon as the screen loads.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.ToolUtil;

/**
 * @Purpose 计时设置Fragment
 */
public class CountdownSettingFragment extends PreferenceFragmentCompat {

    /**
     * Key of the shortcut preference, and the id handed to createShortcut for the launcher entry.
     */
    private static final String COUNTDOWN_SHORTCUT     = "countdown_shortcut";
    private static final String COUNTDOWN_SHORTCUT_ID = "com.galdevia.android.secretary.countdown";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // 加载xml文件
        setPreferencesFromResource(R.xml.countdown_settings, rootKey);
        //关联
        bindPreferenceSummaryToValue(findPreference("countdown_time"));
        bindPreferenceSummaryToValue(findPreference("countdown_alert"));
        //绑定快捷键
        Preference mShortcutPreference = findPreference(COUNTDOWN_SHORTCUT);
        if (mShortcutPreference != null) {
            mShortcutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Context context = getActivity();
                    // Reports the click as handled but creates nothing when the fragment has no
                    // activity.
                    if (context == null) {
                        return true;
                    }
                    // This action plus the launcher category form the intent that the shortcut
                    // fires when tapped.
                    Intent intent = new Intent("com.galdevia.android.secretary.COUNTDOWN");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ToolUtil.createShortcut(context.getApplicationContext(), COUNTDOWN_SHORTCUT_ID, getString(R.string.countdown), R.drawable.ic_launcher, intent);
                    return true;
                }
            });
        }
    }
    /**
     * 动态设置偏好的总结以反映其值。
     * 当它们改变时，我们将它们的总结更新到绑定
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // findPreference gives null for a key missing from the XML, so skipping avoids a crash;
        // the first call below passes the stored string or "", and an empty countdown_time then
        // fails the number check and shows the error toast when the screen opens.
        if (preference == null){
            return;
        }
        //关联设置监听
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        //初始化
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
    /**
     * 更改偏好设置的监听
     */
    Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            //获取新值
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                //列表时获取显示值
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 for a value not among the entry values, which shows an
                // empty summary; otherwise the summary is the matching human-readable entry, not
                // the raw stored value.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : "");
            } else {
                // An empty field, "1.5" or "-3" are rejected.
                if(isNumeric(stringValue.trim())) {
                    //设置显示
                    preference.setSummary(stringValue);
                } else {
                    //非合法时间
                    Toast.makeText(getActivity(), getString(R.string.countdown_time_error), Toast.LENGTH_SHORT).show();
                    // Returning false makes the preference keep its previous value, so rejected
                    // text is never saved.
                    return false;
                }
            }
            return true;
        }
    };
    /**
     * 判定传入字符串是否只包含数字
     * @param str 待检测字符串
     * @return 是否只包含数字
     */
    private boolean isNumeric(String str) {
        // At least one digit, and the value must fit into an int, as CountdownBroadcast parses it.
        if (!str.matches("^[0-9]+$")) {
            return false;
        }
        // The regex accepts digit strings of any length, so a value like "99999999999" passes it
        // but parseInt then throws and it is rejected; leading zeros such as "007" pass both
        // checks.
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
