/*
 * Returns the policy's priorityCallSenders value, which tells whose calls may break through.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class PolicyCallSenders
{
  public static int getPriorityCallSenders(NotificationManager.Policy policy)
  {
    return policy.priorityCallSenders;
  }
}
