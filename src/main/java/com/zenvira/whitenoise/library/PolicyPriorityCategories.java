/*
 * Returns the policy's priorityCategories bit flags, which tell which kinds of interruption are
 * allowed.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class PolicyPriorityCategories
{
  public static int getPriorityCategories(NotificationManager.Policy policy)
  {
    return policy.priorityCategories;
  }
}
