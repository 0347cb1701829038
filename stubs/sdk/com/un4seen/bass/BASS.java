// Stand-in for the un4seen BASS audio library (com.un4seen.bass), which no registry here serves:
// only the members the app calls. There is no recording device behind it, so every call
// reports failure (false or a 0 handle).
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASS {

    public interface RECORDPROC {
        boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user);
    }

    public static boolean BASS_RecordInit(int device) {
        return false;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        return false;
    }

    public static boolean BASS_RecordFree() {
        return false;
    }

    public static boolean BASS_Free() {
        return false;
    }

    public static boolean BASS_RecordSetInput(int input, int flags, float volume) {
        return false;
    }

    /**
     * The RECORDPROC is never called, so no recorded buffer ever reaches the app.
     */
    public static int BASS_RecordStart(int freq, int chans, int flags, RECORDPROC proc, Object user) {
        return 0;
    }

    public static boolean BASS_ChannelStop(int handle) {
        return false;
    }
}
