/*
 * Launches the app, then checks two paths of its Firebase messaging support. First, a
 * MESSAGING_EVENT intent carrying a notification title, a body and a link extra must resolve to
 * FirebaseDefaultNotificationReceiver. Once started, that service must post notification 4 with
 * the same title and text, on a channel that exists, and its content intent must keep the link.
 * Second, ten clicks on the build version in settings unlock the service entry, which opens
 * FirebaseTopicsActivity. There, clicking the beta row subscribes to that topic and a second click
 * unsubscribes.
 */
package com.zenvira.library.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zenvira.library.AppResources;
import com.zenvira.whitenoise.app.settings.SettingsFragment;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.pro.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PushTopicsTest {

    @Test
    public void pushMessageBecomesANotificationAndTheTopicsScreenSubscribes() {
        FragmentActivity main = (FragmentActivity) StartApp.launch();

        // A message as FCM hands it to the manifest's messaging service.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(main.getPackageName())
                .putExtra("gcm.n.title", "New sounds").putExtra("gcm.n.body", "Rain is here").putExtra("link", "https://sounds.example/rain");
        // Resolving through the package manager checks the manifest declaration, not only that the
        // class exists.
        ResolveInfo receiver = main.getPackageManager().resolveService(push, 0);
        assertEquals(FirebaseDefaultNotificationReceiver.class.getName(), receiver.serviceInfo.name);
        Robolectric.buildService(FirebaseDefaultNotificationReceiver.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 4 in the shadow manager.
        Notification shown = shadowOf(manager).getNotification(4);
        assertEquals("New sounds", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rain is here", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel must have been created, since notifications on Android O and later need one.
        assertNotNull(manager.getNotificationChannel(shown.getChannelId()));
        assertEquals("https://sounds.example/rain", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("link"));

        // The settings' service menu opens after ten taps on the version, and lists the topics.
        AppUtils.navigateToSettings(main);
        AppRun.idleUntil(() -> StartApp.shown(main) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) StartApp.shown(main);
        for (int i = 0; i < 10; i++) {
            settings.findPreference("build_version").performClick();
        }
        settings.findPreference("service_firebase_topics").performClick();
        // The preference only starts an activity, so the test builds FirebaseTopicsActivity from
        // the recorded intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        FirebaseTopicsActivity topics = Robolectric.buildActivity(FirebaseTopicsActivity.class, open).setup().get();
        ListView list = topics.findViewById(AppResources.id.listView);
        // The row position is taken as beta's index in the tag list; indexOf gives -1 if beta is
        // absent.
        int beta = Arrays.asList(AppUtils.getTagsList()).indexOf("beta");
        // The topic starts unsubscribed, so the first click subscribes and the second click brings
        // back the starting state.
        assertFalse(FirebaseUtils.isSubscribedTopic(topics, "beta"));
        list.performItemClick(list.getChildAt(beta), beta, beta);
        assertTrue(FirebaseUtils.isSubscribedTopic(topics, "beta"));
        list.performItemClick(list.getChildAt(beta), beta, beta);
        assertFalse(FirebaseUtils.isSubscribedTopic(topics, "beta"));
    }
}
