package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import com.zenvira.library.Log;

/**
 * Process-wide wake locks. An alarm takes a screen lock that turns the screen on and lifts the
 * keyguard; playback takes a partial lock that keeps the CPU running. releaseLocks frees both wake
 * locks; the keyguard is given back separately by releaseKeyguard.
 */
public final class WakeLockHelper {

    public static final String TAG = "WakeLockHelper";

    private static PowerManager.WakeLock sScreenLock;
    private static PowerManager.WakeLock sPartialLock;
    private static KeyguardManager.KeyguardLock sKeyguardLock;

    private WakeLockHelper() {
    }

    /**
     * For an alarm: wakes the device with the screen on and disables the keyguard.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void acquireLocks(Context context) {
        Context app = context.getApplicationContext();

        if (sScreenLock == null) {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                sScreenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, app.getPackageName() + ":alarm");
                sScreenLock.setReferenceCounted(false);
            }
        }
        if (sScreenLock != null && !sScreenLock.isHeld()) {
            sScreenLock.acquire();
            Log.d(TAG, "Acquired screen wake lock");
        }

        if (sKeyguardLock == null) {
            KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                sKeyguardLock = km.newKeyguardLock(TAG);
                sKeyguardLock.disableKeyguard();
                Log.d(TAG, "Disabled keyguard");
            }
        }
    }

    /**
     * Keeps the CPU running (playback with the screen off) until releaseLocks.
     */
    public static synchronized void acquirePartialLock(Context context) {
        if (sPartialLock == null) {
            Context app = context.getApplicationContext();
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            sPartialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, app.getPackageName() + ":playback");
            sPartialLock.setReferenceCounted(false);
        }
        if (!sPartialLock.isHeld()) {
            sPartialLock.acquire();
            Log.d(TAG, "Acquired partial wake lock");
        }
    }

    public static void releaseLocks(Context context) {
        releaseLocks();
    }

    public static synchronized void releaseLocks() {
        if (sScreenLock != null && sScreenLock.isHeld()) {
            sScreenLock.release();
            Log.d(TAG, "Released screen wake lock");
        }
        if (sPartialLock != null && sPartialLock.isHeld()) {
            sPartialLock.release();
            Log.d(TAG, "Released partial wake lock");
        }
    }

    /**
     * Turns the keyguard back on if acquireLocks disabled it.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void releaseKeyguard(Context context) {
        if (sKeyguardLock != null) {
            sKeyguardLock.reenableKeyguard();
            sKeyguardLock = null;
            Log.d(TAG, "Re-enabled keyguard");
        }
    }
}
