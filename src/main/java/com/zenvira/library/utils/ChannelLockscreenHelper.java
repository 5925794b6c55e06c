/*
 * Static pass-through that sets how a notification channel's notifications appear on the lock
 * screen.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;

public abstract class ChannelLockscreenHelper {
  public static void setLockscreenVisibility(NotificationChannel channel, int lockscreenVisibility) {
    channel.setLockscreenVisibility(lockscreenVisibility);
  }
}
