/*
 * Returns the policy's suppressedVisualEffects bit flags, which tell which visual notification
 * effects are hidden.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class PolicySuppressedEffects
{
  public static int getSuppressedVisualEffects(NotificationManager.Policy policy)
  {
    return policy.suppressedVisualEffects;
  }
}
