/*
 * Static pass-through that sets whether a notification channel shows a launcher badge.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;

public abstract class ChannelBadgeHelper {
  public static void setShowBadge(NotificationChannel channel, boolean showBadge) {
    channel.setShowBadge(showBadge);
  }
}
