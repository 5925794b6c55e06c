/*
 * Builds a NotificationManager.Policy from four int values passed straight to its constructor in
 * the same order: categories, call senders, message senders, suppressed visual effects.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class PolicyFactory
{
  public static NotificationManager.Policy newPolicy(int priorityCategories, int priorityCallSenders, int priorityMessageSenders, int suppressedVisualEffects)
  {
    return new NotificationManager.Policy(priorityCategories, priorityCallSenders, priorityMessageSenders, suppressedVisualEffects);
  }
}
