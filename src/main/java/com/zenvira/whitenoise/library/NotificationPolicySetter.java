/*
 * Applies the given policy through NotificationManager.setNotificationPolicy, which needs
 * notification policy access granted to the app.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationPolicySetter
{
  public static void setNotificationPolicy(NotificationManager mgr, NotificationManager.Policy policy)
  {
    mgr.setNotificationPolicy(policy);
  }
}
