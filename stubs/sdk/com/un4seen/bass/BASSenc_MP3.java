// Stand-in for the un4seen BASS audio library (com.un4seen.bass), which no registry here serves:
// only the members the app calls. There is no recording device behind it, so every call
// reports failure (false or a 0 handle).
package com.un4seen.bass;

public class BASSenc_MP3 {

    public static int BASS_Encode_MP3_StartFile(int handle, String options, int flags, String filename) {
        // BASS itself returns the new encoder's handle when it starts; this stub always returns 0.
        return 0;
    }
}
