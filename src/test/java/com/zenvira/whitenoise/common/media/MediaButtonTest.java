/*
 * Starts a sound, brings up the playback service from the intent the engine started, and checks
 * three routes to play/pause. These are the foreground notification's action, a headset key sent
 * to the media-button receiver, and the same command after the generator screen is opened and
 * closed. The service is driven by hand: each intent the app starts is read back with
 * getNextStartedService and passed to startCommand with the next start id.
 */
package com.zenvira.whitenoise.common.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.generator.GeneratorInAppActivity;
import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonTest {

    @Test
    public void notificationPlayPauseActsOnTheEngineAndTheHeadsetKeyReachesTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WhiteNoiseEngine engine = AppRun.engine();
        engine.playSound();
        AppRun.idleUntil(engine::isPlaying);
        String sound = engine.getPlayingScene().uid;
        // create and startCommand run the service on the intent the engine started, as the system
        // would.
        ServiceController<WhiteNoiseService> service = Robolectric.buildService(WhiteNoiseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppRun.idleUntil(() -> shadowOf(service.get()).getLastForegroundNotification() != null);

        // Action 1 is play/pause; sending its pending intent only starts the service with
        // ACTION_PLAY_PAUSE, which is checked and then delivered by hand.
        Notification.Action playPause = shadowOf(service.get()).getLastForegroundNotification().actions[1];
        playPause.actionIntent.send();
        AppRun.idleFor(100);
        Intent action = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".ACTION_PLAY_PAUSE", action.getAction());
        service.withIntent(action).startCommand(0, 2);
        AppRun.idleUntil(() -> !engine.isPlaying());

        // A headset key goes from the manifest's media-button receiver to the service, whose session takes it.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, SimpleRemoteControlReceiver.class).putExtra(Intent.EXTRA_KEY_EVENT, key));
        AppRun.idleFor(100);
        Intent button = shadowOf(app).getNextStartedService();
        assertEquals(WhiteNoiseService.class.getName(), button.getComponent().getClassName());
        // handleMediaIntent pulls the KeyEvent out of the forwarded intent, and its keycode must
        // still be play/pause.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, SimpleAudioSession.sharedInstance(app).handleMediaIntent(button).getKeyCode());

        // Once the generator screen is closed, play/pause plays the user's sound again.
        ActivityController<GeneratorInAppActivity> generator = Robolectric.buildActivity(GeneratorInAppActivity.class).setup();
        AppRun.idleUntil(() -> new File(Utils.getDataDirWithFile(app, ".generator_preview.wnd")).exists());
        generator.pause().stop().destroy();
        // The same play/pause intent, sent after the generator is destroyed, must bring back the
        // sound recorded at the start.
        service.withIntent(action).startCommand(0, 3);
        AppRun.idleUntil(engine::isPlaying);
        assertEquals(sound, engine.getPlayingScene().uid);
    }
}
