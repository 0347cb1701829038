/*
 * Robolectric tests that build each settings screen, take the preference fragment from its
 * fragment container and drive the preferences. They either click a preference or call its change
 * listener directly. Most checks read the verdict that callChangeListener returns, and for
 * rejected values the text of the latest toast. Each toast assertion must therefore follow its own
 * call before the next call replaces that toast. The last test reads stored values from the
 * default shared preferences rather than from the fragment.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest
{
    /**
     * setup() takes the activity through create, start and resume, so the fragment is attached and
     * its preferences exist when it is returned; the cast fails if the container holds some other
     * fragment type.
     */
    private static PreferenceFragmentCompat open(Class<? extends FragmentActivity> screen)
    {
        FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settingsOpenEachScreen()
    {
        PreferenceFragmentCompat settings = open(SettingsActivity.class);
        Activity activity = settings.getActivity();
        // keys and screens are paired by index, so a new entry must go at the same position in
        // both arrays.
        String[] keys = {"tts_settings", "countdown_settings", "display_settings", "temp_settings"};
        Class<?>[] screens = {TtsSettingsActivity.class, CountdownSettingsActivity.class,
                DisplaySettingsActivity.class, TestActivity.class};
        for (int i = 0; i < keys.length; i++)
        {
            settings.findPreference(keys[i]).performClick();
            // getNextStartedActivity removes intents in the order they were started, so each click
            // is checked against its own intent; a click that starts nothing gives null here and
            // the test fails with an exception.
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // 引擎2初始化失败后，合成只用引擎1
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        // The ERROR above went only to the TextToSpeech instance created last, so the button runs
        // with the other engine still available.
        test.findViewById(R.id.button2).performClick();
        String information = ((TextView) test.findViewById(R.id.information)).getText().toString();
        // The information text is also the failure message, so a failing run shows what was
        // displayed.
        assertTrue(information, information.contains("结果") && !information.contains("结果1"));
    }

    /** As the engine list does: a click, then the chosen value if the listener accepts it. */
    private static void choose(ListPreference list, String value)
    {
        list.performClick();
        // The listener decides first and setValue stores the value only afterwards; a rejected
        // value fails here before anything is stored.
        assertTrue(list.callChangeListener(value));
        list.setValue(value);
    }

    @Test
    public void ttsEngineShowsItsSettingsAndSpeedIsChecked()
    {
        PreferenceFragmentCompat tts = open(TtsSettingsActivity.class);
        ListPreference engine = tts.findPreference("tts_engine");
        choose(engine, "system");
        // findPreference gives null for a key that is not in the current hierarchy, so these pairs
        // check that the listener swapped the visible entries.
        assertNotNull(tts.findPreference("tts_package"));
        assertNull(tts.findPreference("tts_speed"));

        choose(engine, "cloud");
        Preference speed = tts.findPreference("tts_speed");
        assertNotNull(speed);
        assertNull(tts.findPreference("tts_package"));

        assertFalse(speed.callChangeListener(""));
        assertEquals(tts.getString(R.string.tts_speed_error), ShadowToast.getTextOfLatestToast());
        assertFalse(speed.callChangeListener("201"));
        assertEquals(tts.getString(R.string.tts_speed_over), ShadowToast.getTextOfLatestToast());
        // 超出 int 的数字也只提示超出范围
        assertFalse(speed.callChangeListener("99999999999"));
        assertEquals(tts.getString(R.string.tts_speed_over), ShadowToast.getTextOfLatestToast());
        // Taken together, 201 is rejected and 80 is accepted, so the upper limit is at most 200.
        assertTrue(speed.callChangeListener("80"));
    }

    @Test
    public void countdownTimeMustBeANumberAndGetsAShortcut()
    {
        PreferenceFragmentCompat countdown = open(CountdownSettingsActivity.class);
        Preference time = countdown.findPreference("countdown_time");
        assertFalse(time.callChangeListener(""));
        assertFalse(time.callChangeListener("abc"));
        assertFalse(time.callChangeListener("99999999999"));
        // Only the last toast is checked, so the overflowing number must give the general time
        // error, unlike the speed field.
        assertEquals(countdown.getString(R.string.countdown_time_error), ShadowToast.getTextOfLatestToast());
        assertTrue(time.callChangeListener("30"));

        countdown.findPreference("countdown_shortcut").performClick();
        // get(0) assumes the click pinned exactly one shortcut, which Robolectric's
        // ShortcutManager records.
        ShortcutInfo shortcut = countdown.getActivity().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(MainActivity.ACTION_COUNTDOWN, shortcut.getIntent().getAction());
    }

    @Test
    public void displayModesAreStoredForTheOtherScreens()
    {
        PreferenceFragmentCompat display = open(DisplaySettingsActivity.class);
        ((CheckBoxPreference) display.findPreference(DisplaySettingsActivity.KEY_NOVEL_LIST)).performClick();
        // One click reading as true assumes the box starts unchecked; the default of false covers
        // a key that was never written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(display.getActivity())
                .getBoolean(DisplaySettingsActivity.KEY_NOVEL_LIST, false));
    }
}
