// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry here serves: only the
// members the app calls.
// There is no engine component to install or configure, so the component is reported as present
// (no download is offered) and the engine settings cannot be opened.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static final SpeechUtility INSTANCE = new SpeechUtility();

    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return INSTANCE;
    }

    public static SpeechUtility getUtility() {
        return INSTANCE;
    }

    public boolean checkServiceInstalled() {
        return true;
    }

    public String getComponentUrl() {
        return "";
    }

    public boolean openEngineSettings(String type) {
        return false;
    }
}
