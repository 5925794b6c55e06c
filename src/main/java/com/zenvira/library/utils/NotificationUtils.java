/*
 * Sets up the app's notification channels on Android 8.0 and later, posts a local test
 * notification carrying a link, and opens that link when the launch intent comes back. The test
 * notification puts a "link" extra on an explicit intent to the app's MainActivity. That activity
 * is expected to pass its intent to handleLinkNotification, which reads and removes the extra and
 * opens the URL. The channels should be created before posting, since the test notification
 * targets the push channel.
 */
package com.zenvira.library.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zenvira.library.AppResources;
import com.zenvira.library.helpers.PendingIntentCompat;

public class NotificationUtils {

	public static final String TAG = "NotificationUtils";

	/**
	 * Distinct IDs keep each kind of notification separate, because posting again with the same ID
	 * replaces the earlier notification.
	 */
	public static final int REFRESH_NOTIFICATION_ID = 1;
	public static final int DOWNLOAD_NOTIFICATION_ID = 2;
	public static final int MEDIA_NOTIFICATION_ID = 3;
	public static final int FIREBASE_NOTIFICATION_ID = 4;

	/**
	 * Channel IDs. The same strings must be passed to NotificationCompat.Builder, as
	 * sendLinkTestNotification does with PUSH_CHANNEL.
	 */
	public static final String APP_CHANNEL = "app";
	public static final String MEDIA_CHANNEL = "media";
	public static final String PUSH_CHANNEL = "push";

	public static void createAppChannel(Context context) {
		if (context == null) {
			return;
		}

		// Channels exist only from API 26, so on older versions this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				// Can't create channel
				return;
			}

			// Create the channel
			CharSequence title = context.getString(AppResources.string.app_channel_name);
			String description = context.getString(AppResources.string.app_channel_description);
			// Once a channel with this ID exists, calling createNotificationChannel again only
			// updates its name and description. Changes to importance or sound here therefore do
			// not reach channels that were already created.
			NotificationChannel channel = new NotificationChannel(APP_CHANNEL, title, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(description);
			channel.setShowBadge(false);
			// A null sound keeps the channel silent whatever its importance.
			channel.setSound(null, null);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager.createNotificationChannel(channel);
		}
	}

	public static void createMediaChannel(Context context) {
		if (context == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				// Can't create channel
				return;
			}

			// Create the channel
			CharSequence title = context.getString(AppResources.string.media_channel_name);
			String description = context.getString(AppResources.string.media_channel_description);
			NotificationChannel channel = new NotificationChannel(MEDIA_CHANNEL, title, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(description);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.setSound(null, null);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager.createNotificationChannel(channel);

		}
	}

	public static void createPushChannel(Context context) {
		if (context == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager == null) {
				// Can't create channel
				return;
			}

			// Create the channel
			CharSequence title = context.getString(AppResources.string.push_channel_name);
			String description = context.getString(AppResources.string.push_channel_description);
			// Unlike the app and media channels, push uses default importance and shows a badge
			// and a blue light. It stays silent because its sound is set to null.
			NotificationChannel channel = new NotificationChannel(PUSH_CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.setShowBadge(true);
			channel.enableLights(true);
			channel.setSound(null, null);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager.createNotificationChannel(channel);

		}
	}

	public static boolean handleLinkNotification(Context context, Intent intent) {
		if (context == null || intent == null) return false;

		// Get the extras
		Bundle extras = intent.getExtras();
		if (extras == null) return false;

		// Read the link
		String url = extras.getString("link", "");
		// The extra is removed before the check, so a second call with the same Intent object
		// finds no link and returns false instead of opening the URL twice.
		intent.removeExtra("link");
		if (url != null && url.length() > 0) {
			// This is a link click, open it
			Utils.openURL(context, url, true);
			return true;
		}

		// Didn't handle notification
		return false;
	}

	public static void sendLinkTestNotification(Context context) {
		if (context == null) return;

		// Create a notification builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL);
		builder.setSmallIcon(AppResources.drawable.ic_notification);
		builder.setContentTitle(Utils.getAppName(context));
		builder.setContentText("This is a local test notification with a link payload.");
		builder.setAutoCancel(true);

		// The same bundle is set on the notification's extras and, below, on the launch intent.
		// Only the intent copy reaches handleLinkNotification.
		Bundle bundle = new Bundle();
		bundle.putString("link", "https://developer.android.com");
		bundle.putString("message", "Test Payload with a link.");

		builder.setExtras(bundle);

		// Always create content click intent that returns to home Main Activity
		// This will allow the main activity to handle the notification payload
		String packageName = context.getPackageName();
		// The intent resolves only if an activity named MainActivity exists in the package whose
		// name equals the application's package name.
		String className = packageName + ".MainActivity";
		ComponentName component = new ComponentName(packageName, className);

		Intent intent = new Intent();
		intent.setComponent(component);
		// NEW_TASK with CLEAR_TASK discards any existing task, so the activity starts fresh and
		// receives this intent with its extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtras(bundle);

		// Content Intent
		PendingIntent pendingIntent = PendingIntentCompat.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		// Get a notification manager instance
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// A fixed ID outside the declared constants means each test post replaces the previous
			// test notification without touching the others.
			manager.notify(999, builder.build());
		}
	}

}
