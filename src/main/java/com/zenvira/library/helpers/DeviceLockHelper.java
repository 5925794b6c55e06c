/*
 * Wraps KeyguardManager.isDeviceLocked, which ScreenLockHelper calls only on API 22 or later.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;

public abstract class DeviceLockHelper {
    public static boolean isDeviceLocked(KeyguardManager km) {
        return km.isDeviceLocked();

    }
}
