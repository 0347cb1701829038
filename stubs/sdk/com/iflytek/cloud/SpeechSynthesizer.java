// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: only the
// members the app calls.
// Nothing is synthesised or played: startSpeaking reports onSpeakBegin and then onCompleted(null)
// to its listener, posted on the main Looper, so reading aloud moves on chunk by chunk; the
// InitListener gets ErrorCode.SUCCESS the same way.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SynthesizerListener listener;
    private boolean speaking;
    private boolean paused;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (initListener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    initListener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * The text is ignored, and onSpeakProgress and onBufferProgress are never called, while the
     * iFlytek SDK reports both as it synthesises and plays.
     */
    public int startSpeaking(String text, final SynthesizerListener l) {
        // This also drops an onInit still pending from createSynthesizer, so speaking before the
        // main Looper runs means onInit never arrives, unlike the iFlytek SDK.
        handler.removeCallbacksAndMessages(null);
        listener = l;
        speaking = true;
        paused = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onSpeakBegin();
                }
            }
        });
        postCompleted();
        return ErrorCode.SUCCESS;
    }

    public void pauseSpeaking() {
        if (!speaking || paused) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        paused = true;
        final SynthesizerListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onSpeakPaused();
                }
            }
        });
    }

    public void resumeSpeaking() {
        if (!speaking || !paused) {
            return;
        }
        paused = false;
        final SynthesizerListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onSpeakResumed();
                }
            }
        });
        postCompleted();
    }

    public void stopSpeaking() {
        handler.removeCallbacksAndMessages(null);
        speaking = false;
        paused = false;
        listener = null;
    }

    public boolean isSpeaking() {
        return speaking && !paused;
    }

    private void postCompleted() {
        final SynthesizerListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                speaking = false;
                listener = null;
                if (l != null) {
                    l.onCompleted(null);
                }
            }
        });
    }
}
