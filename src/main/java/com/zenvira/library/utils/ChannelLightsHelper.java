/*
 * Static pass-through that turns a notification channel's notification lights on or off.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;

public abstract class ChannelLightsHelper {
  public static void enableLights(NotificationChannel channel, boolean enabled) {
    channel.enableLights(enabled);
  }
}
