/*
 * onCreate stores the instance, hands it to AppContext and registers for activity callbacks, then
 * starts Crashlytics, Firebase and remote config. A counter of started activities drives the three
 * protected hooks; an override should call super to keep the broadcast. Resumed and destroyed
 * callbacks keep AppContext's top activity current.
 */
package com.zenvira.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.firebase.FirebaseUtils;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.utils.Utils;

import ads.AdController;

/**
 * Application base. It keeps the app for static use and follows the started activities: the main
 * activity's first start is the launch, a later start from none is a return to the foreground and
 * the last stop is the move to the background. Each is announced as a local broadcast.
 */
public class CoreApp extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "CoreApp";

    /**
     * Null until onCreate runs, so getApp called earlier returns null.
     */
    private static CoreApp sApp;

    private int mStartedActivities = 0;
    private boolean mLaunched = false;

    public static CoreApp getApp() {
        return sApp;
    }

    public static AdController getAdController() {
        return AppContext.getAdController();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so anything the calls below reach through getApp or AppContext already
        // finds the app.
        sApp = this;
        AppContext.setApp(this);
        registerActivityLifecycleCallbacks(this);

        FirebaseUtils.initCrashlytics();
        FirebaseUtils.init(this, false, true);

        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(this);
        config.init(false);
        // The lambda does not read success, so APP_CONFIG_REFRESHED is sent whenever the callback
        // runs.
        config.openRemoteConfig(success -> sendAppState("APP_CONFIG_REFRESHED"));
    }

    protected void onAppLaunched() {
        sendAppState("APP_LAUNCHED");
    }

    protected void onAppEnteredForeground() {
        sendAppState("APP_FOREGROUND");
    }

    protected void onAppEnteredBackground() {
        sendAppState("APP_BACKGROUND");
    }

    private void sendAppState(String state) {
        Log.d(TAG, "App state: " + state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenvira.whitenoise." + state));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only a start from zero after launch is a
        // return. This check runs before the launch check, so the launching start, which still
        // sees mLaunched false, sends no APP_FOREGROUND.
        if (mStartedActivities++ == 0 && mLaunched) {
            onAppEnteredForeground();
        }
        // A non-main activity started first sends nothing; the launch waits for the main
        // activity's class name.
        if (!mLaunched && activity.getClass().getName().equals(Utils.getMainActivityClassName(this))) {
            mLaunched = true;
            onAppLaunched();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Before launch, stops lower the count silently; after it, one started activity stopping
        // takes the count from 1 to 0 and sends APP_BACKGROUND.
        if (--mStartedActivities == 0 && mLaunched) {
            onAppEnteredBackground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppContext.setTopActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppContext.clearTopIfEqual(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
