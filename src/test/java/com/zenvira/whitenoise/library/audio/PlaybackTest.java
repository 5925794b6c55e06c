/*
 * Drives one engine through a whole playback session in a single test: a lone effect, the first
 * built-in sound, volume, pause and resume, skipping, a fade to silence and a switch to the mixes
 * group. Output is observed through ShadowAudioTrack listeners, which see the bytes the app writes
 * to a track. Each step therefore waits on the engine's flags and on written data together.
 */
package com.zenvira.whitenoise.library.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void builtInSoundPlaysItsFileAndFollowsVolumePauseNextFadeAndMix() {
        WhiteNoiseEngine engine = AppRun.engine();

        // An effect played while nothing else plays is played out to its end, then its output closes.
        AudioTrack[] effectTrack = {null};
        long[] effectFrames = {0};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            effectTrack[0] = track;
            // Frames are counted as four bytes each, so 8192 written bytes add 2048 frames to
            // compare with the head position below.
            effectFrames[0] += data.length / 4;
        });
        engine.playEffectScene(engine.getPlayItem().scene(), 0);
        AppRun.idleUntil(() -> effectTrack[0] != null && !engine.isEffectPlaying(0));
        // A further second lets the engine close the finished track before its state is read.
        AppRun.idleFor(1000);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, effectTrack[0].getState());
        assertEquals(effectFrames[0], effectTrack[0].getPlaybackHeadPosition());

        long[] loudBytes = AppRun.loudBytes();

        SoundScene first = engine.getPlayItem().scene();
        engine.playSound();
        AppRun.idleUntil(() -> engine.isPlaying() && loudBytes[0] > 0);
        assertEquals(first.uid, engine.getPlayingScene().uid);

        engine.setVolume(40);
        assertEquals(40, engine.getVolume());

        engine.togglePlay();
        // Pausing takes effect at once, while resuming has to be idled for.
        assertFalse(engine.isPlaying());
        engine.togglePlay();
        AppRun.idleUntil(engine::isPlaying);

        engine.nextScene(true);
        AppRun.idleUntil(() -> !first.uid.equals(engine.getPlayingScene().uid));
        assertNotEquals(first.uid, engine.getPlayItem().scene().uid);

        // Faded out over a second, the sound goes on but the track only gets silence.
        engine.setTargetVolume(0.0f, 1.0f, 1.0f, true);
        AppRun.idleUntil(() -> engine.getAudioEngine().getCrossFadeFactor() == 0.0f);
        // The first half second lets audio written before the factor reached zero drain before the
        // count is reset.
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
