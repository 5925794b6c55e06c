/*
 * Handles taps from the playback widget and asks the widget to redraw. requestWidgetUpdate sends
 * an explicit APPWIDGET_UPDATE broadcast to PlaybackWidgetProvider, which rebuilds its views from
 * the engine state. onReceive drops every action when background audio is not allowed, handles the
 * license, favorite and info actions itself, and forwards any other action to
 * SimpleRemoteControlReceiver.handleIntent.
 */
package com.zenvira.core.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class PlaybackWidgetReceiver extends BroadcastReceiver {

    /**
     * Does nothing for a null context or when no widget instance is placed, so callers can invoke
     * it after any state change without checking first.
     */
    public static void requestWidgetUpdate(Context context) {

        if (context == null)
            return;

        ComponentName widgetComponent = new ComponentName(context, PlaybackWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            final Intent widgetUpdateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Setting the component makes the broadcast explicit, so only PlaybackWidgetProvider
            // receives it.
            widgetUpdateIntent.setComponent(widgetComponent);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(widgetUpdateIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null)
            return;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        boolean isBgAudioAllowed = engine.isBGAudioAllowed();

        // This check comes before every action, so with background audio off even the license
        // action and the forwarded playback actions are dropped.
        if (!isBgAudioAllowed) {
            Log.d(TAG, "Widget is disabled due to bg audio setting.");
            return;
        }

        String packageName = context.getPackageName();

        // Actions are matched without regard to case against the package name, a dot and the
        // action name.
        if (action.equalsIgnoreCase(packageName + "." + "WIDGET_ACTION_LICENSE")) { // Opens the licensing page

            LicenseHelper licenseHelper = LicenseHelper.sharedInstance(context);
            licenseHelper.openLicensingUrl(null);

        } else if (action.equalsIgnoreCase(packageName + "." + "WIDGET_ACTION_FAVORITE")) { // Toggles the favorite state of the active scene

            // An engine that is not initialized, or one with no active scene, opens the app
            // instead of changing a favorite.
            if (!engine.isInitialized()) {
                Intent startIntent = Utils.getLauncherIntent(context);
                if (startIntent != null) {
                    context.startActivity(startIntent);
                }
                return;
            }

            SoundScene activeScene = engine.getPlayItem().scene();
            if (activeScene == null) {
                Intent startIntent = Utils.getLauncherIntent(context);
                if (startIntent != null) {
                    context.startActivity(startIntent);
                }
                return;
            }

            boolean isFavorite = engine.isFavorite(activeScene);
            if (!isFavorite) {
                // The sound and the redraw happen only when setFavorite reports success, so a
                // failed toggle leaves the heart icon as it was.
                if (engine.setFavorite(activeScene, true)) {
                    engine.playSoundEffect("enable.wav");
                    requestWidgetUpdate(context);
                }
            } else {
                if (engine.setFavorite(activeScene, false)) {
                    engine.playSoundEffect("disable.wav");
                    requestWidgetUpdate(context);
                }
            }
        } else if (action.equalsIgnoreCase(packageName + "." + "WIDGET_ACTION_INFO")) { // Launches the app showing details

            Intent startIntent = Utils.getLauncherIntent(context);
            if (startIntent != null) {
                // The show_details extra is the only difference from the plain launch used in the
                // favorite branch.
                startIntent.putExtra("show_details", true);
                context.startActivity(startIntent);
            }
        } else {

            Log.d(TAG, "Forwarding action " + action + " to remote control receiver.");
            // Any action not matched above ends up here, including the previous, next and
            // play-pause buttons built by the provider.
            SimpleRemoteControlReceiver.handleIntent(context, intent, true);
        }
    }

    private static final String TAG = "PlaybackWidgetReceiver";
}
