/*
 * Static pass-through that sets the user-visible description text on a notification channel.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;

public abstract class ChannelDescriptionHelper {
  public static void setDescription(NotificationChannel channel, String description) {
    channel.setDescription(description);
  }
}
