/*
 * Broadcast receiver for notification and widget controls. buildActionIntent creates broadcasts
 * whose action is the package name plus a command. handleIntent forwards such actions to the media
 * service with auto-play requested, and launches the app's launcher activity when the service
 * cannot be started. Any other action, such as a media button, falls through to
 * MediaButtonReceiver. While the shared session ignores remote controls, onReceive drops
 * everything, but direct callers of handleIntent with fromWidget true still get through.
 */
package com.zenvira.whitenoise.common.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.Utils;

/**
 * Base class for remote control and media button events.
 */
public class SimpleRemoteControlReceiver extends MediaButtonReceiver {

    public static final String TAG = "SimpleRemoteControlReceiver";

    /**
     * Targets this base receiver class; the overload below accepts a subclass.
     */
    public static PendingIntent buildActionIntent(Context context, int requestCode, String action) {
        return buildActionIntent(context, SimpleRemoteControlReceiver.class, requestCode, action);
    }

    /**
     * Returns null on a missing context, class or action. Example: action ACTION_PLAY becomes the
     * package name plus .ACTION_PLAY, addressed explicitly to receiverClass, which is the prefixed
     * form handleIntent requires.
     */
    public static PendingIntent buildActionIntent(Context context, Class receiverClass, int requestCode, String action) {
        if (context == null || receiverClass == null || action == null || action.length() == 0) {
            return null;
        }

        String lp = context.getPackageName() + ".";

        Intent intent = new Intent(lp + action);
        intent.setComponent(new ComponentName(context, receiverClass));

        return PendingIntentCompat.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(context);
        if (session.isIgnoringRemoteControls()) {
            com.zenvira.library.Log.d(TAG, "Ignoring Remote Control Event. Controls are disabled.");
            return;
        }

        if (handleIntent(context, intent, false)) {
            return;
        }

        // Only intents that handleIntent rejected reach MediaButtonReceiver.
        super.onReceive(context, intent);
    }

    public static boolean handleIntent(Context context, Intent intent, boolean fromWidget) {
        if (context == null || intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (action == null) return false;

        boolean ignoringRemoteControls = SimpleAudioSession.sharedInstance(context).isIgnoringRemoteControls();
        com.zenvira.library.Log.d(TAG, "Received remote control intent: " + action + " (ignoring: " + ignoringRemoteControls + " widget: " + fromWidget + ")");

        // Reached from onReceive only when controls are not ignored, so this check matters for
        // widget and other direct callers.
        if (ignoringRemoteControls && !fromWidget) {
            return false;
        }

        // Media button and other system actions lack the package prefix and are left to the
        // caller.
        if (!action.startsWith(context.getPackageName())) {
            return false;
        }

        // Passing true sets auto_play and asks for a foreground start, so
        // SimpleMediaService.handleCommand also starts playback after commands such as next. A
        // false result means the service could not be started.
        if (!SimpleServiceUtils.sendAction(context, action, true)) {
            startActivity(context);
        }

        // Also true when the activity was launched instead, so such an intent is not passed on to
        // MediaButtonReceiver.
        return true;
    }

    private static void startActivity(Context context) {
        if (context == null) return;

        // Launch failures are logged and swallowed.
        try {
            com.zenvira.library.Log.d(TAG, "Starting activity as service is not available.");

            Intent intent = Utils.getLauncherIntent(context);
            if (intent != null) {
                context.startActivity(intent);
            }
        }
        catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to start activity from widget: " + e.getMessage());
        }

    }
}
