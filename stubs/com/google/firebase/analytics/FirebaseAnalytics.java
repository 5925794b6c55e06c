// Stand-in for Firebase Analytics (com.google.firebase.analytics). Nothing is sent anywhere: the
// events logged and the current screen are kept in memory.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();
    private boolean mCollectionEnabled = true;
    private String mScreenName;
    private String mScreenClass;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    /**
     * Kept only while collection is enabled, as the real one sends only then.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (mCollectionEnabled) {
            mEvents.add(new Pair<>(name, params != null ? new Bundle(params) : null));
        }
    }

    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        mScreenName = screenName;
        mScreenClass = screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName();
    }

}
