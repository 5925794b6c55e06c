/*
 * Returns the policy's priorityMessageSenders value, which tells whose messages may break through.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class PolicyMessageSenders
{
  public static int getPriorityMessageSenders(NotificationManager.Policy policy)
  {
    return policy.priorityMessageSenders;
  }
}
