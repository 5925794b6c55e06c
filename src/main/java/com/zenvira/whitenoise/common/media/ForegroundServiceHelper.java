/*
 * Starts the given media service in the foreground with an explicit foreground service type;
 * SimpleMediaService calls it behind an Android Q version check.
 */
package com.zenvira.whitenoise.common.media;

import android.app.Notification;

public abstract class ForegroundServiceHelper {
    public static void startForegroundWithType(
            SimpleMediaService service, int notificationId, Notification notification, int type) {
        service.startForeground(notificationId, notification, type);
    }
}
