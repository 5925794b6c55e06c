package com.zenvira.library.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Forwards every Log message to the Crashlytics log as "L/tag: message" (L being the level letter,
 * as logcat prints it), so a crash report carries the messages that led up to it. Errors with a
 * Throwable are also recorded as non-fatal exceptions.
 */
public class FirebaseLogger implements CustomLogger {

    private static void log(String level, String tag, String message) {
        FirebaseCrashlytics.getInstance().log(level + "/" + tag + ": " + message);
    }

    @Override
    public void a(String tag, String message) {
        log("A", tag, message);
    }

    @Override
    public void d(String tag, String message) {
        log("D", tag, message);
    }

    @Override
    public void e(String tag, String message) {
        log("E", tag, message);
    }

    @Override
    public void e(String tag, String message, Throwable t) {
        log("E", tag, message);
        if (t != null) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    @Override
    public void i(String tag, String message) {
        log("I", tag, message);
    }

    @Override
    public void v(String tag, String message) {
        log("V", tag, message);
    }

    @Override
    public void w(String tag, String message) {
        log("W", tag, message);
    }
}
