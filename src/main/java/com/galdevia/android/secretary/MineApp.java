/*
 * Sets up process-wide state when the application starts: installs the crash handler, registers
 * one activity lifecycle callback and hands that same instance to the crash handler, then
 * initialises the speech, sharing and push libraries with keys read from string resources. It also
 * creates the shared static user object that other screens read.
 */
package com.galdevia.android.secretary;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.getui.gs.sdk.GsManager;
import com.iflytek.cloud.SpeechUtility;
import com.mob.MobSDK;
import com.galdevia.android.secretary.module.CrashHandler;
import com.galdevia.android.secretary.module.MyActivityLifecycleCallbacks;
import com.galdevia.android.secretary.module.User;

public class MineApp extends Application{

    private BroadcastReceiver messageBroadcast;
    public static MyActivityLifecycleCallbacks myCallback;

    /**
     * Created fresh in onCreate, so screens such as AdvertisementActivity can read it without a
     * null check once the application has started.
     */
    public static User user;

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.initial(getApplicationContext());
        myCallback = new MyActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(myCallback);
        crashHandler.setLifecycleCallback(myCallback);
        SpeechUtility.createUtility(MineApp.this, "appid=" + getString(R.string.app_id));
        MobSDK.init(MineApp.this,getString(R.string.share_key),getString(R.string.share_secret));

        user = new User();

        //个推初始化
        GsManager.getInstance().preInit(this);
        GsManager.getInstance().init(this);
    }
}
