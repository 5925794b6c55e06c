/*
 * A static helper that applies the given interruption filter value to the supplied
 * NotificationManager.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationFilterUtils {
    public NotificationFilterUtils() {
    }

    public static void applyInterruptionFilter(NotificationManager manager, int filter) {
        manager.setInterruptionFilter(filter);
    }
}
