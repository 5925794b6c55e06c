// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics). No reports are sent: log
// messages (the last 64 KB, as the real log keeps) and recorded exceptions stay in memory.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final int MAX_LOG_SIZE = 64 * 1024;

    private static FirebaseCrashlytics sInstance;

    private final LinkedList<String> mLog = new LinkedList<>();
    private int mLogSize = 0;
    private final List<Throwable> mExceptions = new ArrayList<>();
    private boolean mCollectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public synchronized void log(String message) {
        if (message == null) {
            return;
        }
        mLog.add(message);
        mLogSize += message.length();
        while (mLogSize > MAX_LOG_SIZE && mLog.size() > 1) {
            mLogSize -= mLog.removeFirst().length();
        }
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) {
            mExceptions.add(throwable);
        }
    }

}
