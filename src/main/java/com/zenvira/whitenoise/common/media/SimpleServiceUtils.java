/*
 * Static helpers for starting, stopping, binding and sending commands to the app's media service.
 * Intents built here come from createServiceIntent, which addresses the class named by the
 * simple_media_service manifest meta-data and falls back to SimpleMediaService's own name.
 * sendIntent then chooses a foreground start or a plain start. Failures are logged and reported as
 * false instead of being thrown.
 */
package com.zenvira.whitenoise.common.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class SimpleServiceUtils {

    public static final String TAG = "SimpleServiceUtils";

    /**
     * Unprefixed action that SimpleMediaService.onStartCommand treats as a request to leave the
     * foreground and stop itself.
     */
    public static final String ACTION_STOP_SERVICE = "STOP_SERVICE";
    /**
     * Extra recording whether sendIntent used a foreground start.
     */
    public static final String EXTRA_START_FOREGROUND = "startForeground";

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The method returns true when the
     * bindService call does not throw, and the intent carries the package-prefixed ACTION_REFRESH
     * action.
     */
    public static boolean bindService(Context context, ServiceConnection connection) {
        if (context == null || connection == null) {
            com.zenvira.library.Log.e(TAG, "Failed to bind service: invalid context or connection.");
            return false;
        }

        try {
            String lp = context.getPackageName() + ".";
            Intent intent = createServiceIntent(context, lp + "ACTION_REFRESH", null);

            int flags = Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_OOM_MANAGEMENT;

            com.zenvira.library.Log.d(TAG, "Binding to service with name: " + intent.getComponent() + " flags: " + flags);
            context.bindService(intent, connection, flags);

            return true;
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to bind service: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a new intent in every case: a null context yields one with no component, and a null
     * action becomes an empty string.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent();
        if (context == null) {
            return intent;
        }

        String serviceClass = getServiceName(context);
        // An empty name covers both a missing meta-data entry and lookup failures in
        // getServiceName.
        if (serviceClass == null || serviceClass.length() == 0) {
            com.zenvira.library.Log.w(TAG, "Service name not found in manifest meta data. Please register simple_media_service meta data with the class name of the service in the manifest.");
            serviceClass = SimpleMediaService.class.getName();
        }

        intent.setComponent(new ComponentName(context, serviceClass));
        intent.setAction(action == null ? "" : action);
        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    private static String getServiceName(Context context) {
        if (context == null) {
            return "";
        }

        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // If the app has no meta-data at all, metaData is null and the resulting exception is
            // caught below, giving an empty name.
            return info.metaData.getString("simple_media_service", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The action is used as given, so callers pass it already package-prefixed, as
     * SimpleRemoteControlReceiver does. autoStartPlayback both sets the auto_play extra and
     * requests a foreground start.
     */
    public static boolean sendAction(Context context, String action, boolean autoStartPlayback) {
        Bundle extras = new Bundle();
        extras.putBoolean("auto_play", autoStartPlayback);

        Intent intent = createServiceIntent(context, action, extras);

        com.zenvira.library.Log.d(TAG, "Starting service with Name: " + intent.getComponent() + " Action: " + action + " Foreground: " + autoStartPlayback);
        return sendIntent(context, intent, autoStartPlayback);
    }

    public static boolean sendIntent(Context context, Intent intent, boolean startForeground) {
        if (context == null || intent == null) {
            com.zenvira.library.Log.e(TAG, "Failed to start service: invalid context or intent.");
            return false;
        }

        boolean success = false;
        try {
            if (startForeground) {
                // A background-restricted app skips the foreground start; success stays false and
                // the plain start below runs instead.
                if (!Utils.isBackgroundRestricted(context)) {
                    com.zenvira.library.Log.d(TAG, "Starting service in foreground: " + intent);

                    intent.putExtra(EXTRA_START_FOREGROUND, true);
                    ContextCompat.startForegroundService(context, intent);
                    success = true;
                } else {
                    com.zenvira.library.Log.w(TAG, "WARNING: Attempted to startForegroundService while background restricted.");
                }
            }

            // Also the path taken when no foreground start was requested. Any exception from
            // either start, such as a start the system refuses, makes the method return false.
            if (!success) {
                com.zenvira.library.Log.d(TAG, "Starting service: " + intent);

                intent.putExtra(EXTRA_START_FOREGROUND, false);
                context.startService(intent);
                success = true;
            }
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to start service at this time: " + e.getMessage());
        }

        return success;
    }

    public static boolean startService(Context context, boolean asForegroundIfSupported) {
        // Unprefixed ACTION_REFRESH, which handleCommand accepts and answers by refreshing the
        // service; no auto_play extra is set.
        Intent intent = createServiceIntent(context, "ACTION_REFRESH", null);
        return sendIntent(context, intent, asForegroundIfSupported);
    }

    public static boolean stopService(Context context) {
        if (context == null) {
            com.zenvira.library.Log.e(TAG, "Failed to unbind service: invalid context.");
            return false;
        }

        // An empty action sends the two-argument overload to context.stopService rather than a
        // stop command.
        Intent intent = createServiceIntent(context, "", null);
        return stopService(context, intent);
    }

    public static boolean stopService(Context context, Intent intent) {
        if (context == null || intent == null) {
            com.zenvira.library.Log.e(TAG, "Failed to stop service: invalid context or intent.");
            return false;
        }

        try {
            com.zenvira.library.Log.d(TAG, "Stopping service: " + intent);

            // Example: an intent with action STOP_SERVICE is delivered through a plain start, and
            // onStartCommand then removes the notification and calls stopSelf.
            String action = intent.getAction();

            // A stop command is delivered to the service as an intent; otherwise the system stops it.
            if (action != null && action.equals(ACTION_STOP_SERVICE)) {
                com.zenvira.library.Log.d(TAG, "Stopping service via a ACTION_STOP_SERVICE command");
                return sendIntent(context, intent, false);
            } else {
                com.zenvira.library.Log.d(TAG, "Stopping service via context stopService.");
                context.stopService(intent);
            }

            return true;
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to stop service: " + e.getMessage());
            return false;
        }
    }

    /**
     * An exception, such as one from unbinding a connection that is not bound, returns false.
     */
    public static boolean unbindService(Context context, ServiceConnection connection) {
        if (context == null || connection == null) {
            com.zenvira.library.Log.e(TAG, "Failed to unbind service: invalid context or connection.");
            return false;
        }

        try {
            com.zenvira.library.Log.d(TAG, "Unbind from service: " + connection);
            context.unbindService(connection);
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to unbind service: " + e.getMessage());
            return false;
        }

        return true;
    }
}
