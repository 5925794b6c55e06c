/*
 * Static pass-through that sets a notification channel's sound Uri together with the audio
 * attributes used to play it.
 */
package com.zenvira.library.utils;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;

public abstract class ChannelSoundHelper {
  public static void setSound(NotificationChannel channel, Uri sound, AudioAttributes audioAttributes) {
    channel.setSound(sound, audioAttributes);
  }
}
