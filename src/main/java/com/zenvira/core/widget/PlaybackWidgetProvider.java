/*
 * Builds the one RemoteViews layout for the playback home-screen widget and pushes it to every
 * placed instance of this provider. buildWidgetViews picks one of three states, in order: a
 * license error panel, a playback error panel, or media controls filled from the
 * WhiteNoiseEngine's current play item, favorite state and StatsEngine play time. Both onUpdate
 * and the update branch of onReceive call it and apply the result through the provider's
 * ComponentName, so all instances show the same views. Button taps are built by
 * SimpleRemoteControlReceiver.buildActionIntent with PlaybackWidgetReceiver as the target class,
 * and that receiver calls requestWidgetUpdate to set off the next rebuild.
 */
package com.zenvira.core.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.app.core.res.drawable;
import com.app.core.res.id;
import com.app.core.res.layout;
import com.app.core.res.string;

import com.zenvira.library.utils.Utils;
import com.zenvira.library.billing.LicenseHelper;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.stats.StatsEngine;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class PlaybackWidgetProvider extends AppWidgetProvider {

    private RemoteViews buildWidgetViews(Context context, int[] appWidgetIds) {

        // Starts from a fresh view set each time, so every branch must set both root visibilities
        // itself rather than rely on what an earlier build left behind.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout.playback_widget);

        LicenseHelper licenseHelper = LicenseHelper.sharedInstance(context);
        int policyState = licenseHelper.getPolicyState();

        if (policyState == 561) { // License denied: show the error and link it to the license action

            remoteViews.setViewVisibility(id.errorRoot, View.VISIBLE);
            // The error and media roots are switched as a pair in each of the three branches, so
            // only one panel is ever shown.
            remoteViews.setViewVisibility(id.mediaRoot, View.GONE);

            String appName = Utils.getAppName(context);
            String errorText = String.format(context.getString(string.android_license_denied_widget_body), appName);
            remoteViews.setTextViewText(id.errorView, errorText);

            PendingIntent intent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 12, "WIDGET_ACTION_LICENSE");
            remoteViews.setOnClickPendingIntent(id.errorView, intent);

            return remoteViews;
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

        // Prepare an intent that opens the app
        Intent targetIntent = Utils.getLauncherIntent(context);

        // Stays null when no launcher intent exists; each later use checks for that, leaving the
        // error text or thumbnail with no click action.
        PendingIntent launchPendingIntent = null;
        if (targetIntent != null) {
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT lets repeated rebuilds reuse the same PendingIntent and refresh
            // its contents, and FLAG_IMMUTABLE stops the widget host from altering the wrapped
            // intent.
            launchPendingIntent = PendingIntent.getActivity(context, 6, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Check for errors to display
        String errorText = "";

        boolean isBackgroundRestricted = Utils.isBackgroundRestricted(context);
        boolean isBgAudioAllowed = engine.isBGAudioAllowed();
        boolean isActiveListEmpty = engine.getPlayItem().group().size() == 0;

        // Only the first matching problem is shown: background restriction wins over the
        // background-audio setting, which wins over an empty sound list. For example, a restricted
        // app with an empty list still shows the restriction message.
        if (isBackgroundRestricted) {
            errorText = context.getString(string.android_error_widget_background_restriction);
        } else if (!isBgAudioAllowed) {
            String appName = Utils.getAppName(context);
            errorText = String.format(context.getString(string.android_error_widget_background_audio), appName);
        } else if (isActiveListEmpty) {
            String appName = Utils.getAppName(context);
            errorText = String.format(context.getString(string.android_error_widget_no_sounds), appName);
        }

        if (errorText != null && errorText.length() > 0) {

            remoteViews.setViewVisibility(id.errorRoot, View.VISIBLE);
            remoteViews.setViewVisibility(id.mediaRoot, View.GONE);
            remoteViews.setTextViewText(id.errorView, errorText);

            // Tapping the error text opens the app, where the user can deal with the reported
            // problem.
            if (launchPendingIntent != null) {
                remoteViews.setOnClickPendingIntent(id.errorView, launchPendingIntent);
            }
        } else {
            remoteViews.setViewVisibility(id.errorRoot, View.GONE);
            remoteViews.setViewVisibility(id.mediaRoot, View.VISIBLE);

            // Gather all the info we need to update the UI
            SoundScene activeScene = engine.getPlayItem().scene();
            // A group type of 3 is the one case where the favorite button is hidden further down.
            boolean isPlaylistActive = engine.getPlayItem().group().type == 3;
            boolean playing = engine.isPlaying();

            // Initialize UI properties
            String title = "";
            String subtitle = "";

            boolean isFavorite = false;
            long playTimeMinutes = 0;

            // Update our UI if we have a scene to work with
            if (activeScene != null) {
                // With no active scene the title stays empty and the heart stays off.
                title = activeScene.name;
                isFavorite = engine.isFavorite(activeScene);
            }

            // Build the scene subtitle
            StatsEngine statsEngine = engine.getStatsEngine();
            // Without a stats engine, playTimeMinutes stays 0 and the empty subtitle is hidden by
            // the check below.
            if (statsEngine != null) {
                playTimeMinutes = statsEngine.getPlayTimeMinutes(activeScene);
                String playTimeDesc = statsEngine.getPlayTimeDescription(activeScene);
                subtitle = String.format(" - %s", playTimeDesc);
            }

            // Create the icon thumbnail for the active scene
            Bitmap bitmap = SoundInfoUtils.getThumbnailForScene(context, activeScene, 80, false);

            // Update the image thumbnail
            remoteViews.setImageViewBitmap(id.mediaImage, bitmap);

            // Update the title and subtitle
            remoteViews.setViewVisibility(id.mediaFavButton, (!isPlaylistActive ? View.VISIBLE : View.GONE));
            remoteViews.setTextViewText(id.mediaTitle, title);
            remoteViews.setTextViewText(id.mediaSubtitle, subtitle);
            // Visibility follows the minute count, not the text, so a scene with zero minutes
            // hides the subtitle even when a description was built.
            remoteViews.setViewVisibility(id.mediaSubtitle, (playTimeMinutes != 0 ? View.VISIBLE : View.GONE));

            // Update our button icons
            int playButtonDrawable = (playing ? drawable.ic_stat_media_pause : drawable.ic_stat_media_play);
            // Shows pause while playing and play while stopped, so the icon names the action a tap
            // will take.
            remoteViews.setImageViewResource(id.mediaPlayButton, playButtonDrawable);

            int loveButtonDrawable = (isFavorite ? drawable.media_heart : drawable.media_heart_off);
            remoteViews.setImageViewResource(id.mediaFavButton, loveButtonDrawable);

            // Prepare pending intents for button actions
            PendingIntent prevButtonIntent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 7, "ACTION_PREVIOUS");
            // Only the WIDGET_ACTION_ names have their own branches in PlaybackWidgetReceiver; the
            // previous, next and play-pause actions reach its last branch, which forwards them to
            // SimpleRemoteControlReceiver.
            PendingIntent nextButtonIntent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 8, "ACTION_NEXT");
            PendingIntent playButtonIntent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 9, "ACTION_PLAY_PAUSE");
            PendingIntent loveButtonIntent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 10, "WIDGET_ACTION_FAVORITE");
            PendingIntent detailButtonIntent = SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetReceiver.class, 11, "WIDGET_ACTION_INFO");

            // Update our button actions
            remoteViews.setOnClickPendingIntent(id.mediaPrevButton, prevButtonIntent);
            remoteViews.setOnClickPendingIntent(id.mediaPlayButton, playButtonIntent);
            remoteViews.setOnClickPendingIntent(id.mediaNextButton, nextButtonIntent);

            remoteViews.setOnClickPendingIntent(id.mediaFavButton, loveButtonIntent);
            remoteViews.setOnClickPendingIntent(id.mediaInfoButton, detailButtonIntent);

            if (launchPendingIntent != null) {
                // Tapping the thumbnail opens the app, the same target as the error panel.
                remoteViews.setOnClickPendingIntent(id.mediaImage, launchPendingIntent);
            }
        }

        return remoteViews;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Because super.onReceive is not called, the base class does not dispatch to onUpdate,
     * onDeleted, onEnabled, onDisabled, onRestored or onAppWidgetOptionsChanged from here; the
     * update action is rebuilt directly and every other broadcast is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only widget update broadcasts are handled here

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            // Rebuild our widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            RemoteViews remoteViews = buildWidgetViews(context, appWidgetIds);

            // Apply the rebuilt views to all widget instances
            ComponentName widgetComponent = new ComponentName(context, PlaybackWidgetProvider.class);
            // Updating by ComponentName replaces the views on every placed instance of this
            // provider at once.
            appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Builds and applies the same views as the update branch of onReceive.
        RemoteViews remoteViews = buildWidgetViews(context, appWidgetIds);

        ComponentName widgetComponent = new ComponentName(context, PlaybackWidgetProvider.class);
        appWidgetManager.updateAppWidget(widgetComponent, remoteViews);
    }
}
