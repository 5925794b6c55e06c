/*
 * Static helpers that switch on Firebase messaging, analytics and crash reporting, and keep a
 * local record of topic subscriptions. init enables messaging auto-init and analytics, optionally
 * creates notification channels, then subscribes the default topics. subscribeTopic and
 * unsubscribeTopic call FirebaseMessaging and mirror each change into the "topics" string set of
 * the default PreferenceStore, which isSubscribedTopic reads. init, initCrashlytics and both topic
 * methods catch and log their own exceptions, while forceCrash always throws.
 */
package com.zenvira.library.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvira.library.Log;
import com.zenvira.library.logging.FirebaseLogger;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.NotificationUtils;

public class FirebaseUtils {
	public static final String TAG = "FirebaseUtils";

	public static void forceCrash() {
		Log.d(TAG, "Forcing RuntimeException...");
		throw new RuntimeException("Test Crash");
	}

	/**
	 * Enable Firebase subsystems with default arguments (subscribeDefaults = true)
	 * @param context
	 */
	public static void init(Context context, boolean developerMode, boolean createChannels) {
		// Behaves like the four-argument form with subscribeDefaults true, so "all", "android"
		// and, in developer mode, "dev" are subscribed.
		init(context, developerMode, createChannels, true);
	}

	/**
	 * Enable Firebase subsystems
	 * @param context
	 * @param developerMode
	 * @param createChannels
	 */
	public static void init(Context context, boolean developerMode, boolean createChannels, boolean subscribeDefaults) {
		// One try covers every step, so an exception in an early step such as channel creation
		// skips everything after it, including the default subscriptions.
		try {
			Log.d(TAG, "Initializing firebase with debug: " + developerMode);

			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
			fa.setAnalyticsCollectionEnabled(true);

			if(createChannels) {
				NotificationUtils.createAppChannel(context);
				NotificationUtils.createPushChannel(context);
				NotificationUtils.createMediaChannel(context);
			}

			if(subscribeDefaults) {
				// Subscribe to defaults
				subscribeTopic(context, "all");
				subscribeTopic(context, "android");

				if(developerMode) {
					// "dev" is added only when both subscribeDefaults and developerMode are true.
					subscribeTopic(context, "dev");
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "Failed to initialize Firebase: " + e.getMessage());
		}
	}

	public static void initCrashlytics() {
		try {
			Log.d(TAG, "Initializing crashlytics.");
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCrashlyticsCollectionEnabled(true);

			// Add a Log logger to proxy Log calls to Firebase logging service
			Log.addLogger(new FirebaseLogger());

		} catch(Exception e) {
			Log.e(TAG, "Failed to initialize Crashlytics: " + e.getMessage());
		}
	}

	public static boolean isSubscribedTopic(Context context, String topic) {

		if(context == null) {
			return false;
		}

		PreferenceStore store = PreferenceStore.defaultStore( context );
		// Answers from the local "topics" set alone and never asks the server. A null context
		// gives false.
		boolean contains = store.stringSetContains("topics", topic);
		return contains;
	}

	public static void subscribeTopic(Context context, String topic) {

		try {

			if(context == null) {
				return;
			}
			if(topic == null || topic.length() == 0) {
				return;
			}

			FirebaseMessaging firebase = FirebaseMessaging.getInstance();

			// subscribeToTopic returns a Task without waiting for it, and the topic is recorded
			// right after. The stored set therefore reflects requests made, not confirmed results.
			firebase.subscribeToTopic(topic);

			Log.d(TAG, "Firebase subscribed to topic: " + topic);

			PreferenceStore store = PreferenceStore.defaultStore(context);
			store.putInStringSet("topics", topic);

		} catch(Exception e) {
			Log.e(TAG, "Firebase failed to subscribe to topic: " + topic);
		}
	}

	public static void unsubscribeTopic(Context context, String topic) {
		try {
			if(context == null) {
				return;
			}

			if(topic == null || topic.length() == 0) {
				return;
			}

			FirebaseMessaging firebase = FirebaseMessaging.getInstance();
			firebase.unsubscribeFromTopic(topic);

			Log.d(TAG, "Firebase unsubscribed from Topic: " + topic);

			PreferenceStore store = PreferenceStore.defaultStore(context);
			// Keeps isSubscribedTopic, and with it the topics screen's check marks, in step with
			// this request.
			store.removeFromStringSet("topics", topic);

		} catch(Exception e) {
			Log.e(TAG, "Firebase failed to unsubscribe from topic: " + topic);
		}

	}


}
