/*
 * Each factory has a four-argument form that calls the five-argument form with mutable false. The
 * five-argument form passes its flags through setMutable and then calls the matching PendingIntent
 * factory, or PendingIntentHelper for foreground services.
 */
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Creates PendingIntents with FLAG_MUTABLE or FLAG_IMMUTABLE added as the platform version requires.
 */
public class PendingIntentCompat {

    /**
     * Always requests an immutable intent. A PendingIntent whose intent must be filled in later by
     * the system or another app needs the five-argument form with mutable true.
     */
    public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags) {
        return getActivities(context, requestCode, intents, flags, false);
    }

    /**
     * Example: FLAG_UPDATE_CURRENT with mutable true passes unchanged on API 30, and becomes
     * FLAG_UPDATE_CURRENT | FLAG_MUTABLE on API 31.
     */
    public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents, int flags, boolean mutable) {
        return PendingIntent.getActivities(context, requestCode, intents, setMutable(flags, mutable));
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
        return getActivity(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getActivity(context, requestCode, intent, setMutable(flags, mutable));
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return getBroadcast(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getBroadcast(context, requestCode, intent, setMutable(flags, mutable));
    }

    public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags) {
        return getForegroundService(context, requestCode, intent, flags, false);
    }

    /**
     * The flags are adjusted before PendingIntentHelper.createForegroundPendingIntent sees them,
     * so that helper gets the same mutability bits as the other factories.
     */
    public static PendingIntent getForegroundService(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntentHelper.createForegroundPendingIntent(context, requestCode, intent, setMutable(flags, mutable));
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return getService(context, requestCode, intent, flags, false);
    }

    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags, boolean mutable) {
        return PendingIntent.getService(context, requestCode, intent, setMutable(flags, mutable));
    }

    /**
     * FLAG_MUTABLE is added only from API 31, where it exists. When mutable is false, FLAG_IMMUTABLE is added
     * from API 23, so flags 0 with mutable false on API 33 becomes FLAG_IMMUTABLE. Below API 23
     * the flags pass through unchanged.
     */
    private static int setMutable(int flags, boolean mutable) {
        if(mutable) {
            if(Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        } else if(Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return flags;
    }
}
