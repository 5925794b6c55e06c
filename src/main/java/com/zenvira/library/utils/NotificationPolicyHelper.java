/*
 * Static pass-through reporting whether the app has been granted notification policy (Do Not
 * Disturb) access.
 */
package com.zenvira.library.utils;

import android.app.NotificationManager;

public abstract class NotificationPolicyHelper {
  public static boolean isPolicyAccessGranted(NotificationManager manager) {
    return manager.isNotificationPolicyAccessGranted();
  }
}
