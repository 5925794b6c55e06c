/*
 * Checks that starting playback asks for the app's service, and that the service then shows a
 * foreground notification titled with the playing sound's name. Robolectric only records the start
 * request, so the test builds the service from that recorded intent and drives it through create
 * and one start command itself.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {

    @Test
    public void playingStartsTheServiceInTheForegroundWithTheSoundsName() {
        WhiteNoiseEngine engine = AppRun.engine();
        engine.playSound();
        AppRun.idleUntil(engine::isPlaying);

        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WhiteNoiseService.class.getName(), play.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as the first start of a service
        // would.
        WhiteNoiseService service = Robolectric.buildService(WhiteNoiseService.class, play).create().startCommand(0, 1).get();
        AppRun.idleUntil(() -> shadowOf(service).getLastForegroundNotification() != null);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("White Noise", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
