/*
 * Settings screen that builds its preference hierarchy from the display_settings XML resource,
 * starting at the given rootKey.
 */
package com.galdevia.android.secretary.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.galdevia.android.secretary.R;

public class DisplaySettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.display_settings, rootKey);
    }
}
