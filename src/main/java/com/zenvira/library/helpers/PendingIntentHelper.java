/*
 * Wraps PendingIntent.getForegroundService, which starts the intent's service as a foreground
 * service and needs API 26 or later.
 */
package com.zenvira.library.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public abstract class PendingIntentHelper {
    public static PendingIntent createForegroundPendingIntent(Context c, int code, Intent i, int flags) {
        return PendingIntent.getForegroundService(c, code, i, flags);
    }
}
