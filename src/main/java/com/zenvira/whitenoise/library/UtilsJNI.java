package com.zenvira.whitenoise.library;

import android.content.Context;

/**
 * Process-wide settings the audio engine (audio.NativeAudio) reads: the application context, used
 * to open the app's .wnd sound files, and the cache directory with the free space it had, where
 * decoded sounds are kept while decode caching is on. WhiteNoiseEngine sets them during init.
 */
public class UtilsJNI {

    private static volatile Context sContext;
    private static volatile String sCachePath = "";
    private static volatile long sCacheFreeSpace = 0;

    public static void setNativeContext(Context context) {
        sContext = context != null ? context.getApplicationContext() : null;
    }

    public static Context getNativeContext() {
        return sContext;
    }

    public static void setGlobalCachePath(String cachePath, long freeSpace) {
        sCachePath = cachePath != null ? cachePath : "";
        sCacheFreeSpace = freeSpace;
    }

    public static String getGlobalCachePath() {
        return sCachePath;
    }

    public static long getGlobalCacheFreeSpace() {
        return sCacheFreeSpace;
    }
}
