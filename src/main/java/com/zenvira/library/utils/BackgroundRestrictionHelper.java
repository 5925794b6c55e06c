/*
 * Static pass-through reporting whether the given ActivityManager says the app is background
 * restricted.
 */
package com.zenvira.library.utils;

import android.app.ActivityManager;

public abstract class BackgroundRestrictionHelper {
  public static boolean isBackgroundRestricted(ActivityManager manager) {
    return manager.isBackgroundRestricted();
  }
}
