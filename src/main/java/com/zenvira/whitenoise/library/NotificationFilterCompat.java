/*
 * Returns the given manager's current interruption filter, its Do Not Disturb level, unchanged.
 */
package com.zenvira.whitenoise.library;

import android.app.NotificationManager;

public abstract class NotificationFilterCompat
{
  public static int getInterruptionFilter(NotificationManager mgr)
  {
    return mgr.getCurrentInterruptionFilter();
  }
}
