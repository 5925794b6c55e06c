/*
 * Static pass-through asking an AppCompatActivity whether the system suggests showing a rationale
 * before requesting the named permission.
 */
package com.zenvira.library.utils;

import androidx.appcompat.app.AppCompatActivity;

public abstract class PermissionRationaleHelper {
  public static boolean shouldShowRationale(AppCompatActivity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
