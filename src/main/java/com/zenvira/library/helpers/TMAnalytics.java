/*
 * Sends Firebase Analytics events and screen names, and runs a repeating session keep-alive event.
 * The logEvent overloads that take a key and a value wrap them in a Bundle and pass it to the
 * Bundle overload, which does the actual send. Keep-alive scheduling shares one lazily created
 * main-looper Handler and one KeepAliveTask. Each run of the task sends the event and reschedules
 * itself, so the event repeats every ten minutes until cancelKeepAliveEvents removes the pending
 * post.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;

import java.util.Locale;

public class TMAnalytics {
    public static final String TAG = "TMAnalytics";
    private static Handler mKeepAliveHandler;
    private static Runnable mKeepAliveRunnable;

    public static void sendKeepAlive() {
        // Sends event session with keep_alive set to an empty string, then queues the next run,
        // which keeps the loop going.
        logEvent("session", "keep_alive", "");
        scheduleKeepAliveEvents();
    }

    public static void cancelKeepAliveEvents() {
        Runnable task = getKeepAliveRunnable();
        // Removal matches by Runnable identity, which is why the task is one shared instance.
        getKeepAliveHandler().removeCallbacks(task);
        Log.d(TAG, "Canceled session keep_alive events.");
    }

    private static Handler getKeepAliveHandler() {
        synchronized (TMAnalytics.class) {
            if (mKeepAliveHandler == null) {
                // Bound to the main Looper, so posted tasks run on the main thread whichever
                // thread scheduled them.
                mKeepAliveHandler = new Handler(Looper.getMainLooper());
            }

            return mKeepAliveHandler;
        }
    }

    private static Runnable getKeepAliveRunnable() {
        synchronized (TMAnalytics.class) {
            if (mKeepAliveRunnable == null) {
                // Create a Runnable object
                mKeepAliveRunnable = new KeepAliveTask();
            }

            return mKeepAliveRunnable;
        }
    }

    public static void logEvent(final String eventName, Bundle params) {
        // Any Exception raised while sending, including one from Firebase, is caught and logged
        // rather than thrown to the caller.
        try {
            CoreApp app = CoreApp.getApp();
            if (app == null) {
                Log.e(TAG, "Firebase - Failed to get application context for analytics event.");
                return;
            }

            if (eventName == null || eventName.length() == 0) {
                return;
            }

            String messageBody = params != null ? params.toString() : "(null)";
            Log.d(TAG, "Firebase - Sending analytics event" + " name=" + eventName + " values: " + messageBody);
            FirebaseAnalytics.getInstance(app).logEvent(eventName, params);


        } catch (Exception ex) {
            Log.e(TAG, "Failed to log analytics event: " + ex.getMessage());
        }

    }

    public static void logEvent(String eventName, String valueKey, long value) {
        if (eventName == null || eventName.length() == 0) return;

        Bundle values = null;
        // A null or empty key sends the event with a null Bundle, that is, with no parameters.
        if (valueKey != null && valueKey.length() > 0) {
            values = new Bundle();
            values.putLong(valueKey, value);
        }

        logEvent(eventName, values);
    }

    public static void logEvent(String eventName, String valueKey, String value) {
        if (eventName == null || eventName.length() == 0) return;

        Bundle values = null;
        if (valueKey != null && valueKey.length() > 0) {
            if (value == null) {
                // A null value is stored as an empty string, so the key is still sent.
                value = "";
            }

            values = new Bundle();
            values.putString(valueKey, value);
        }

        logEvent(eventName, values);
    }

    public static void scheduleKeepAliveEvents() {
        Runnable task = getKeepAliveRunnable();
        Handler handler = getKeepAliveHandler();
        // Removing first keeps at most one pending keep-alive, so repeated calls restart the
        // ten-minute countdown instead of stacking events.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 600000);   // 10 minutes
        Log.d(TAG,"Scheduled session keep_alive event in 600 seconds.");
    }

    public static void setCurrentScreen(String screenName) {
        setCurrentScreen(screenName, null);
    }

    public static void setCurrentScreen(String screenName, String screenClass) {
        Activity top = AppContext.getTopActivity();
        if (top == null) {
            Log.e(TAG, "Firebase - Failed to get top level activity for analytics screen.");
            return;
        }

        Log.d(TAG, String.format(Locale.US,"Firebase - Set current screen to %s [%s]", screenName, screenClass));
        FirebaseAnalytics.getInstance(top).setCurrentScreen(top, screenName, screenClass);
    }
}
