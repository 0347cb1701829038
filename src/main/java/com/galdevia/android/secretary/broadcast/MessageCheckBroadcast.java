/*
 * Holds a process-wide SoundPool of spoken-clock clips from the assets folder and can announce the
 * current time by playing a tick, then the hour clip, then the minute clip. loadSoundResource must
 * run first, since it fills the name-to-sound-id map that playback reads. The receiver callback
 * itself only logs.
 */
package com.galdevia.android.secretary.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.galdevia.android.secretary.tool.LogHelper;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MessageCheckBroadcast extends BroadcastReceiver {

    private static final int MAX_STREAM = 90;
    private static final String FILE_SUFFIX = ".wav";
    private static final boolean isNotify = false;
    private static final String KEY_CLOCK = "clock";
    private static final String KEY_TICK = "tick";
    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";

    /**
     * Static, so one pool and one map serve every receiver instance; soundList stays null until
     * loadSoundResource runs.
     */
    private static SoundPool player = ToolUtil.createSoundPool(MAX_STREAM, AudioManager.STREAM_MUSIC);

    private static Map<String, Integer> soundList;

    /**
     * Loads 85 clips: clock/tick.wav, then clock/hour/00.wav to 23.wav and clock/minute/00.wav to
     * 59.wav. Keys drop the zero padding, e.g. clock/minute/05.wav becomes key minute5. An
     * IOException stops loading at the failing file but keeps the clips already mapped. Each call
     * replaces the map and loads every file into the pool again.
     */
    public static void loadSoundResource(Context context) {

        soundList = new HashMap<>();
        String filename;
        try {
            filename = String.format("%s/%s%s", KEY_CLOCK, KEY_TICK, FILE_SUFFIX);
            int soundId = player.load(context.getAssets().openFd(filename), 0);
            soundList.put(KEY_TICK, soundId);

            for (int i = 0; i < 24; i++) {
                filename = String.format("%s/%s/%02d%s", KEY_CLOCK, KEY_HOUR, i, FILE_SUFFIX);
                soundId = player.load(context.getAssets().openFd(filename), 0);
                soundList.put(KEY_HOUR + i, soundId);
            }

            for (int i = 0; i < 60; i++) {
                filename = String.format("%s/%s/%02d%s", KEY_CLOCK, KEY_MINUTE, i, FILE_SUFFIX);
                soundId = player.load(context.getAssets().openFd(filename), 0);
                soundList.put(KEY_MINUTE + i, soundId);

            }
        } catch (IOException e) {
            LogHelper.i("adsec_loadsound", "load file error");
            e.printStackTrace();
        }
        LogHelper.i("adsec_loadsound", soundList);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.i(LogHelper.makeLogTag(getClass().getSimpleName()), "on receive method");
    }


    /**
     * HOUR_OF_DAY gives 0 to 23 and MINUTE gives 0 to 59, matching the loaded keys; e.g. 14:05
     * plays tick, then hour14, then minute5.
     */
    private void notifyTime() {
        Calendar now = Calendar.getInstance();
        final int hour = now.get(Calendar.HOUR_OF_DAY);
        final int minute = now.get(Calendar.MINUTE);

        // Runs on its own thread so the 500 ms gaps between clips do not block the caller. A
        // missing key unboxes null and throws, which the catch logs.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Full left and right volume, priority 0, no looping, normal playback rate.
                    player.play(soundList.get(KEY_TICK), 1, 1, 0, 0, 1);
                    sleep(500L);
                    player.play(soundList.get(KEY_HOUR + hour), 1, 1, 0, 0, 1);
                    sleep(500L);
                    player.play(soundList.get(KEY_MINUTE + minute), 1, 1, 0, 0, 1);
                } catch (Exception e) {
                    LogHelper.i("adsec_notifytime", e, "发生异常");
                }
            }
        };
        thread.start();
    }

}
