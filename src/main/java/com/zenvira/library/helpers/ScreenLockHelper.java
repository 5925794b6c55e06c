/*
 * Estimates whether the screen is on and usable by combining PowerManager interactivity, keyguard
 * state and a daydream flag. A lazily created shared instance holds the flag. Once register is
 * called, an inner BroadcastReceiver sets the flag on dream start and clears it on dream stop, and
 * unreigster removes that receiver. setScreenOverrideAlwaysOn forces isScreenOn to report true
 * whatever the device state. The describe methods format the same checks into one-line text for
 * logging.
 */
package com.zenvira.library.helpers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.zenvira.library.Log;

import java.util.Locale;

public class ScreenLockHelper {
    public static final String TAG = "ScreenLockHelper";
    private static ScreenLockHelper mHelper;
    
    private ScreenReceiver _screenReceiver;
    /**
     * When true, isScreenOn returns true at once without querying any system service.
     */
    private boolean _screenAlwaysOn = false;
    /**
     * Changes only while the receiver is registered; before register, or after unreigster, it
     * keeps its last value.
     */
    private boolean _isDaydreaming = false;

    private boolean isDayDreaming() {
        return _isDaydreaming;
    }

    private boolean isInteractive(Context context) {
        // A missing context or PowerManager counts as not interactive, so isScreenOn then reports
        // the screen off.
        if (context == null) return false;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return false;

        return pm.isInteractive();
    }

    private boolean isScreenLocked(Context context) {
        if (context == null) return false;
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) return false;

        boolean restrictedInput = km.inKeyguardRestrictedInputMode();
        // Below API 22 there is no isDeviceLocked, so a non-interactive screen counts as locked;
        // from API 22 on, the keyguard's own answer replaces that guess.
        boolean deviceLocked = !isInteractive(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            deviceLocked = DeviceLockHelper.isDeviceLocked(km);
        }

        // Either signal is enough, so a keyguard in restricted input mode reports locked even
        // while the device is interactive.
        return restrictedInput || deviceLocked;
    }

    public static ScreenLockHelper sharedInstance() {
        synchronized (ScreenLockHelper.class) {
            // Guarded by the class lock so that concurrent first calls create only one instance.
            if (mHelper == null) {
                mHelper = new ScreenLockHelper();
            }
            return mHelper;
        }
    }

    public String describeKeyguard(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km == null) return "Keyguard: error";

        boolean inKeyguard = km.inKeyguardRestrictedInputMode();
        boolean deviceLocked = !isInteractive(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            deviceLocked = DeviceLockHelper.isDeviceLocked(km);
        }
        boolean keyguardLocked = km.isKeyguardLocked();


        return String.format(Locale.US, "Keyguard is Restricted: %b DeviceLocked: %b KeyLocked: %b", inKeyguard, deviceLocked, keyguardLocked);

    }

    public String describeScreenState(Context context) {
        boolean isLocked = isScreenLocked(context);
        boolean isInteractive = isInteractive(context);
        boolean isDreaming = isDayDreaming();
        boolean isOn = isScreenOn(context);
        return String.format(Locale.US, "Screen is On: %b Locked: %b Interactive: %b DayDreaming: %b"
                , isOn, isLocked, isInteractive, isDreaming);
    }

    public boolean isScreenOn(Context context) {

        if (_screenAlwaysOn) return true;
        boolean isInteractive = isInteractive(context);
        boolean isLocked = isScreenLocked(context);
        boolean isDaydreaming = isDayDreaming();
        // All three conditions must hold: for example, an interactive, unlocked device that is
        // daydreaming gives false.
        boolean isScreenOn = isInteractive && !isLocked && !isDaydreaming;

        return isScreenOn;
    }

    public void register(Context c) {
        if (c == null) return;
        // The null check means a second register call is a no-op instead of adding a second
        // receiver.
        if (_screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DREAMING_STARTED);
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);

            Log.d(TAG, "Registering ScreenReceiver.");
            _screenReceiver = new ScreenReceiver();
            // Registered without a Handler, so onReceive runs on the main thread, and
            // _isDaydreaming is written there.
            c.registerReceiver(_screenReceiver, filter);
        }
    }

    public void setScreenOverrideAlwaysOn(boolean on) {
        _screenAlwaysOn = on;
    }

    public void unreigster(Context c) {
        if (c == null) return;
        
        if (_screenReceiver != null) {
            Log.d(TAG, "Unregistering ScreenReceiver.");
            c.unregisterReceiver(_screenReceiver);
            // Cleared so that a later register call can create and register a fresh receiver.
            _screenReceiver = null;
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;

            String action = intent.getAction();
            if (action == null) return;

            if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STARTED)) {
                Log.d(TAG, "Daydream started.");
                _isDaydreaming = true;
            } else if (action.equalsIgnoreCase(Intent.ACTION_DREAMING_STOPPED)) {
                Log.d(TAG, "Daydream stopped.");
                _isDaydreaming = false;
            }
        }
    }
}
