/*
 * Checks two widget actions handled by PlaybackWidgetReceiver. The favourite action marks the
 * playing scene as a favourite on the engine. The next action is handed to WhiteNoiseService,
 * which then moves playback to a different scene. A sound is played first, and the service is
 * built from the intent that playback started, so the next action reaches a service that already
 * exists.
 */
package com.zenvira.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WidgetButtonsTest {

    @Test
    public void favouriteAndNextButtonsActOnTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        // The widget acts only where the settings let sound play in the background.
        Utils.getDefaultSharedPreferences(app).edit().putBoolean("background_audio", true).commit();
        WhiteNoiseEngine engine = AppRun.engine();
        engine.playSound();
        AppRun.idleUntil(engine::isPlaying);
        // Robolectric only records started services, so the test creates the service itself from
        // the recorded start intent. It keeps the service so it can later deliver the next intent
        // by hand.
        ServiceController<WhiteNoiseService> service = Robolectric.buildService(WhiteNoiseService.class, shadowOf(app).getNextStartedService()).create();
        String first = engine.getPlayingScene().uid;

        PlaybackWidgetReceiver receiver = new PlaybackWidgetReceiver();
        receiver.onReceive(app, new Intent(app.getPackageName() + ".WIDGET_ACTION_FAVORITE"));
        assertTrue(engine.isFavorite(engine.getPlayItem().scene()));

        receiver.onReceive(app, new Intent(app.getPackageName() + ".ACTION_NEXT"));
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".ACTION_NEXT", next.getAction());
        // Delivers the recorded ACTION_NEXT intent to that service, using start id 2 since the
        // first start created it.
        service.withIntent(next).startCommand(0, 2);
        // The change of scene happens in the background, so the test waits until the playing
        // scene's uid differs from the first one.
        AppRun.idleUntil(() -> !first.equals(engine.getPlayingScene().uid));
        assertNotEquals(first, engine.getPlayItem().scene().uid);
    }
}
