/*
 * Reads the current notification policy from the given NotificationManager and returns it
 * unchanged.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationPolicyAccess
{
  public static NotificationManager.Policy getNotificationPolicy(NotificationManager mgr)
  {
    return mgr.getNotificationPolicy();
  }
}
