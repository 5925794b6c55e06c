/*
 * Presses the home screen's play, next and play buttons in turn and checks each against the shared
 * engine: the first scene plays, next moves to another scene, and the second play press stops
 * playback.
 */
package com.zenvira.whitenoise.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res.BlockIds;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeCarouselPlaysPausesAndSkipsThroughTheEngine() {
        Activity main = StartApp.launch();
        assertTrue(main instanceof MainActivity);
        // The test expects this to be the engine the activity drives, so its state reflects the
        // button presses.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(main);
        String first = engine.getPlayItem().scene().uid;
        // The first play item's name is already shown before anything plays.
        assertEquals("White Noise", ((TextView) main.findViewById(BlockIds.sceneNameText)).getText().toString());

        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(engine::isPlaying);
        assertEquals(first, engine.getPlayingScene().uid);

        main.findViewById(BlockIds.nextButton).performClick();
        AppRun.idleUntil(() -> !first.equals(engine.getPlayingScene().uid));
        assertNotEquals(first, engine.getPlayItem().scene().uid);

        main.findViewById(BlockIds.playPauseButton).performClick();
        AppRun.idleUntil(() -> !engine.isPlaying());
    }
}
