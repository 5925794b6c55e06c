/*
 * Static pass-through reporting whether the given Activity is currently in multi-window mode.
 */
package com.zenvira.library.utils;

import android.app.Activity;

public abstract class MultiWindowHelper {
  public static boolean isInMultiWindow(Activity activity) {
    return activity.isInMultiWindowMode();
  }
}
