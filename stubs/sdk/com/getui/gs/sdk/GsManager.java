// Stand-in for the GeTui analytics SDK (GsManager), which no registry here serves: only the
// members the app calls, and none of them records or sends anything.
package com.getui.gs.sdk;

import android.content.Context;

import org.json.JSONObject;

public class GsManager {

    private static final GsManager INSTANCE = new GsManager();

    private GsManager() {
    }

    public static GsManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context) {
    }

    public void init(Context context) {
    }

    public void onEvent(String eventId, JSONObject ext) {
    }

    public void onBeginEvent(String eventId) {
    }

    public void onEndEvent(String eventId, JSONObject ext) {
    }
}
