package com.zenvira.library;

import android.os.SystemClock;

/**
 * Times one named stretch of work and logs how long it took.
 */
public class Profiler {

    public static final String TAG = "Profiler";

    private String mName;
    private long mStartTime;

    public void start(String name) {
        mName = name;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        Log.d(TAG, mName + " took " + elapsed + " ms");
    }
}
