package com.zenvira.whitenoise.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void builtInSoundPlaysItsFileAndFollowsVolumePauseNextFadeAndMix() {
        WhiteNoiseEngine engine = AppRun.engine();
        long[] loudBytes = AppRun.loudBytes();

        SoundScene first = engine.getPlayItem().scene();
        engine.playSound();
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        assertEquals(first.uid, engine.getPlayingScene().uid);

        engine.setVolume(40);
        assertEquals(40, engine.getVolume());

        engine.togglePlay();
        assertFalse(engine.isPlaying());
        engine.togglePlay();
        AppRun.idleUntil(engine::isPlaying);

        engine.nextScene(true);
        AppRun.idleUntil(() -> !first.uid.equals(engine.getPlayingScene().uid));
        assertNotEquals(first.uid, engine.getPlayItem().scene().uid);

        // Faded out over a second, the sound goes on but the track only gets silence.
        engine.setTargetVolume(0.0f, 1.0f, 1.0f, true);
        AppRun.idleUntil(() -> engine.getAudioEngine().getCrossFadeFactor() == 0.0f);
        AppRun.idleFor(500);
        loudBytes[0] = 0;
        AppRun.idleFor(500);
        assertTrue(engine.isPlaying());
        assertEquals(0, loudBytes[0]);
        engine.setTargetVolume(1.0f, 0.0f, 0.1f, true);

        engine.changeGroupId("mixes", null, true, null);
        AppRun.idleUntil(() -> engine.isPlaying() && engine.getPlayingScene().isMix());
    }
}
