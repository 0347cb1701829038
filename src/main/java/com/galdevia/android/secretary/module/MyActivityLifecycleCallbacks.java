/*
 * Tracks live activities through the application lifecycle callbacks, so the app can find the
 * front activity or finish them all at once. Creation appends, resume moves an activity to the end
 * and destruction removes it, with every list access done while holding the list's lock.
 */
package com.galdevia.android.secretary.module;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录所有存活的Activity，用于退出程序时一次性结束它们
 */
public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    // 已创建且没有销毁的Activity，最后一个是最近创建或回到前台的Activity
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // 回到前台的Activity移到末尾
        synchronized (activities) {
            // remove does nothing when the activity is absent, so the activity ends up at the end
            // of the list once.
            activities.remove(activity);
            activities.add(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    /**
     * 最近创建或回到前台的Activity，没有时返回null
     */
    public Activity getTopActivity() {
        synchronized (activities) {
            return activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    /**
     * 结束所有存活的Activity
     */
    public void finishAllActivitys() {
        List<Activity> list;
        synchronized (activities) {
            // The list is copied and cleared inside the lock and finish() runs outside it, so the
            // later onActivityDestroyed calls find nothing left to remove.
            list = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity activity : list) {
            // Activities that are already finishing are skipped.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
