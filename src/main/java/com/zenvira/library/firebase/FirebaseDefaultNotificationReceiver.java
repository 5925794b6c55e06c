/*
 * Turns incoming push messages into one system notification and logs refreshed registration
 * tokens. onMessageReceived merges the message's notification fields and data pairs into a Bundle,
 * and sendNotification attaches that Bundle to the app's launch intent and posts the notification
 * on the "push" channel.
 */
package com.zenvira.library.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvira.library.AppResources;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.NotificationUtils;
import com.zenvira.library.utils.Utils;

import java.util.Map;

public class FirebaseDefaultNotificationReceiver extends FirebaseMessagingService {
	public static final String TAG = "FirebaseDefaultNotificationReceiver";

	/**
	 * Posts nothing when title or body is null or empty. If there is no launcher intent, the
	 * notification is still posted with a null content intent, so tapping it opens nothing.
	 */
	private void sendNotification(String title, String body, Bundle data) {

		if(title == null || title.length() == 0 || body == null || body.length() == 0) {
			return;
		}

		PendingIntent pendingIntent = null;
		Intent intent = Utils.getLauncherIntent(this);

		if(intent != null) {

			if(data != null) {
				intent.putExtras(data);
			}

			// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
			// PendingIntent, so the launched activity sees the newest message's data.
			pendingIntent = PendingIntentCompat.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// On Android 8 and later, a channel with this id must already be registered or the
		// notification is not shown.
		String channelId = "push";

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(AppResources.drawable.ic_notification)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			// Because the id is fixed, each new push replaces the previous notification instead of
			// stacking.
			notificationManager.notify(NotificationUtils.FIREBASE_NOTIFICATION_ID, notificationBuilder.build());
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.d(TAG, "Received message from: " + message.getFrom());

		Map<String,String> data = message.getData();
		RemoteMessage.Notification n = message.getNotification();

		// Only messages carrying both a data and a notification payload are handled
		if(data == null || n == null) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("title", n.getTitle() );
		bundle.putString("body", n.getBody() );
		bundle.putString("sound", n.getSound() );

		// Data entries are written after the three notification fields, so a data key named
		// "title", "body" or "sound" overwrites them. For example, data {"title":"x"} gives bundle
		// title "x", while the posted title still comes from the notification.
		for(String key : data.keySet()) {
			String val = data.get(key);
			bundle.putString(key, val);
		}

		RemoteMessage.Notification notif = message.getNotification();
		sendNotification(notif.getTitle(), notif.getBody(), bundle);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		Log.d(TAG, "Refreshed token: " + token);
	}
}
