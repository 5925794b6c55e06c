/*
 * Static pass-through that sets a notification channel's light color, given as an int.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;

public abstract class ChannelLightColorHelper {
  public static void setLightColor(NotificationChannel channel, int lightColor) {
    channel.setLightColor(lightColor);
  }
}
