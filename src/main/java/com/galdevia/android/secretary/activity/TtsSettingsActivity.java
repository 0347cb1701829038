/*
 * A settings screen that hosts a TtsSettingsFragment through BaseFragmentActivity's createFragment
 * hook and shows no options menu. The public string constants name TTS settings such as engine,
 * package, voicer, speed, volume, pitch, stream and focus.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.TtsSettingsFragment;

/**
 * TTS设置界面
 */
public class TtsSettingsActivity extends BaseFragmentActivity {
    /**
     * Each key is a distinct string, so no two settings share a key.
     */
    public static final String KEY_TTS_ENGINE = "tts_engine";

    public static final String KEY_TTS_PACKAGE = "tts_package";

    public static final String KEY_TTS_VOICER = "tts_voicer";

    public static final String KEY_TTS_SPEED = "tts_speed";

    public static final String KEY_TTS_VOLUME = "tts_volume";

    public static final String KEY_TTS_PITCH = "tts_pitch";

    public static final String KEY_TTS_STREAM = "tts_stream";

    public static final String KEY_TTS_FOCUS = "tts_focus";

    public static Intent newIntent(Context context) {
        return new Intent(context, TtsSettingsActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return new TtsSettingsFragment();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        // No options menu for this screen
    }
}
