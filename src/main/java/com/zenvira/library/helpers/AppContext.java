/*
 * Holds process-wide static references to the Application, an ad controller and the current top
 * Activity, so code without a Context can reach them. Setters store each value and getters read it
 * back; the ad controller getter falls back to AdControllerFactory.getDefault() when none has been
 * set.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.app.Application;

import ads.AdController;
import ads.AdControllerFactory;

public class AppContext {
    public static final String TAG = "AppContext";

    private static Application _sharedApp; // Retain application context for use in static methods
    private static AdController _sharedAdController; // Retain ad controller for static usage
    private static Activity mTopActivity;

    /**
     * Clears the stored activity only when it equals the argument, so an activity that is going
     * away does not erase a newer one that was already set.
     */
    public static void clearTopIfEqual(Activity a) {
        if(mTopActivity != null) {
            if(mTopActivity.equals(a)) {
                mTopActivity = null;
            }
        }
    }

    public static AdController getAdController() {
        AdController ref = _sharedAdController;
        if(ref != null) return ref;
        return AdControllerFactory.getDefault();
    }

    public static Application getApp() { return _sharedApp; }

    public static Activity getTopActivity() { return mTopActivity; }

    public static void setAdController(AdController c) { _sharedAdController = c; }

    public static void setApp(Application app) {
        _sharedApp = app;
    }

    public static void setTopActivity(Activity a) {
        mTopActivity = a;
    }
}
