/*
 * Builds the text-to-speech settings screen: it loads the general preferences, then adds one extra
 * preference group for whichever engine type (system, cloud or local) is stored under the engine
 * key. A single change listener serves every bound preference. It sets summaries, rejects
 * out-of-range speed, pitch and volume values, and swaps the engine group. Before a new engine
 * value arrives, onPreferenceTreeClick records the old one in previousValue, so the listener knows
 * which group to remove. The engine list's entries are built from the installed engines reported
 * by Speaking.getEngines.
 */
package com.galdevia.android.secretary.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.iflytek.cloud.SpeechUtility;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Speaking;

import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings({"CanBeFinal", "FieldCanBeLocal", "deprecation"})
public class TtsSettingsFragment extends PreferenceFragmentCompat {
    private static final String ENGINE_TYPE_SYSTEM = "system";
    private static final String ENGINE_TYPE_CLOUD = "cloud";
    private static final String ENGINE_TYPE_LOCAL = "local";
    private static final String KEY_TTS_TYPE_SYSTEM = "tts_type_system";
    private static final String KEY_TTS_TYPE_LOCAL = "tts_type_local";
    private static final String KEY_TTS_ENGINE = "tts_engine";
    private static final String KEY_TTS_SPEED = "tts_speed";
    private static final String KEY_TTS_PITCH = "tts_pitch";
    private static final String KEY_TTS_VOLUME = "tts_volume";
    private static final String KEY_TTS_VOICER = "tts_voicer";
    private static final String KEY_TTS_STREAM = "tts_stream";
    private static final String KEY_TTS_PACKAGE = "tts_package";

    /**
     * 引擎的显示名称和对应的包名，用于tts_package列表
     */
    private String[] enginePackageName = null;
    private String[] enginePackageValue = null;

    // Engine type stored before the current change, used to find and remove that type's group; it
    // is "" until the engine preference is clicked.
    private String previousValue;

    // Shared by every bound preference, and also called directly by bindPreferenceSummaryToValue.
    // Returning false keeps the stored value unchanged; a direct call ignores the result.
    Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;

                // Set the summary to reflect the new value.
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // Shows the entry label rather than the raw value; a value not among the entry
                // values, such as "" on a first bind, clears the summary.
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);

            } else {
                // Only speed, pitch and volume are checked; any other non-list key just gets its
                // raw string as the summary.
                switch (preference.getKey()) {
                    case KEY_TTS_SPEED:
                        // Trimmed input must be one or more ASCII digits, so "", "-5" and "1.5"
                        // are all refused here before any parsing.
                        if(!isNumeric(stringValue.trim())){
                            Toast.makeText(getActivity(), getString(R.string.tts_speed_error), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // Digits alone can still overflow int, e.g. "99999999999"; such a value
                        // parses to -1 so it fails the range check below.
                        int speed = parseIntOrNegative(stringValue.trim());
                        // Speed accepts 0 to 200, so "150" is stored and "250" shows the
                        // over-range message.
                        if(speed<0 || speed>200){
                            Toast.makeText(getActivity(), getString(R.string.tts_speed_over), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        break;
                    case KEY_TTS_PITCH:
                        if(!isNumeric(stringValue.trim())){
                            Toast.makeText(getActivity(), getString(R.string.tts_pitch_error), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        int pitch = parseIntOrNegative(stringValue.trim());
                        // Pitch and volume accept 0 to 100, half of speed's upper limit.
                        if(pitch<0 || pitch>100){
                            Toast.makeText(getActivity(), getString(R.string.tts_pitch_over), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        break;
                    case KEY_TTS_VOLUME:
                        if(!isNumeric(stringValue.trim())){
                            Toast.makeText(getActivity(), getString(R.string.tts_volume_error), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        int volume = parseIntOrNegative(stringValue.trim());
                        if(volume<0 || volume>100){
                            Toast.makeText(getActivity(), getString(R.string.tts_volume_over), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                // For other preferences, set the summary to the value's simple string representation.
                preference.setSummary(stringValue);
            }
            PreferenceGroup mTtsPreferenceGroup, mParent;
            // This also runs on the first bind from onCreatePreferences; previousValue is then "",
            // so nothing is removed and only the stored engine's group is added.
            if (preference.getKey().equals(KEY_TTS_ENGINE)) {
                if (previousValue.equals(ENGINE_TYPE_SYSTEM) ||
                        previousValue.equals(ENGINE_TYPE_CLOUD) ||
                        previousValue.equals(ENGINE_TYPE_LOCAL)) {
                    // Looks up the group whose key equals the previous engine type string and
                    // detaches it from its parent, so only one engine group is shown at a time.
                    mTtsPreferenceGroup = (PreferenceGroup) findPreference(previousValue);
                    if (mTtsPreferenceGroup != null) {
                        mParent = mTtsPreferenceGroup.getParent();
                        if (mParent != null) {
                            mParent.removePreference(mTtsPreferenceGroup);
                        }
                    }
                }
                // Adds the new engine's group from XML and binds its preferences, which runs the
                // listener on each stored value to set summaries; an unknown value adds nothing.
                switch (stringValue) {
                    case ENGINE_TYPE_CLOUD:
                        addPreferencesFromResource(R.xml.pref_type_cloud);
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_VOICER));
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_SPEED));
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_PITCH));
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_VOLUME));
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_STREAM));
                        break;
                    case ENGINE_TYPE_LOCAL:
                        addPreferencesFromResource(R.xml.pref_type_local);
                        // Choosing the local engine constructs a Speaking helper for the activity
                        // and calls its install method each time this value is applied.
                        Speaking install=new Speaking(getActivity());
                        install.install();
                        break;
                    case ENGINE_TYPE_SYSTEM:
                        addPreferencesFromResource(R.xml.pref_type_system);
                        ListPreference listPreference = (ListPreference) findPreference(KEY_TTS_PACKAGE);
                        if (listPreference != null) {
                            // Fills the package list with the arrays built in onCreatePreferences;
                            // if no activity was available then, both arrays are still null.
                            listPreference.setEntries(enginePackageName);
                            listPreference.setEntryValues(enginePackageValue);
                        }
                        bindPreferenceSummaryToValue(findPreference(KEY_TTS_PACKAGE));
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Replaces the whole screen with the general preferences; engine groups are later appended
        // with addPreferencesFromResource.
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        FragmentActivity mActivity = getActivity();
        if (mActivity != null) {
            List<String> engineResults = Speaking.getEngines(mActivity);
            enginePackageName = engineResults.toArray(new String[0]);
            enginePackageValue = new String[enginePackageName.length];
            // Each engine string is split on "--" and the part at ENGINE_PACKAGE_INDEX becomes the
            // stored value, while the full string stays as the shown label; for "A--b", the value
            // is "A" or "b" depending on that index.
            for (int i = 0; i < enginePackageName.length; i++) {
                enginePackageValue[i] = enginePackageName[i].split("--")[Speaking.ENGINE_PACKAGE_INDEX];
            }
        }
        // An empty previous value makes the first engine bind skip group removal.
        previousValue = "";
        bindPreferenceSummaryToValue(findPreference(KEY_TTS_ENGINE));
    }

    // Without a preference, for example a key absent from the loaded XML, nothing is bound.
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Don't continue without Preference.
        if(preference==null){
            return;
        }

        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey().equals(KEY_TTS_ENGINE)) {
            // Captures the stored engine type when the list is opened, before the user picks a new
            // value, because the change listener receives only the new value.
            previousValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), "");
        }
        if (preference.getKey().equals(KEY_TTS_TYPE_SYSTEM)) {
            // API 14 and later open the system TTS settings by action; older versions launch the
            // settings component directly. The new-task flag is set in both cases.
            startActivity((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new Intent().setAction("com.android.settings.TTS_SETTINGS")
                    : new Intent().addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // Returns false after launching, so the click is not reported as handled.
            return false;
        }
        if (preference.getKey().equals(KEY_TTS_TYPE_LOCAL)) {
            Speaking install=new Speaking(getActivity());
            install.install();
            // Runs the Speaking install step, then asks the SpeechUtility instance to open its
            // engine settings.
            SpeechUtility.getUtility().openEngineSettings(null);
            return false;
        }
        return true;
    }

    // Matches the whole string against a digits-only pattern; an empty string fails because at
    // least one digit is required.
    private boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("^[0-9]+$");
        return pattern.matcher(str).matches();
    }

    // Returns -1 when the digits do not fit into an int, so the range check rejects them.
    private int parseIntOrNegative(String str){
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
