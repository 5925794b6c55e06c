/*
 * Fires a music alarm on a generated WAV tone and dismisses it. It then schedules one whose file
 * is missing and checks that it still rings through the backup alarm. Last, it plays music from
 * the missing file over a running sound and checks that the animation timer keeps ticking.
 */
package com.zenvira.whitenoise.common.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zenvira.whitenoise.library.AppRun;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.audio.AudioEngine;
import com.zenvira.whitenoise.library.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import plist.DataMap;

@RunWith(RobolectricTestRunner.class)
public class MusicAlarmTest {

    @Test
    public void musicAlarmPlaysItsFileThroughTheMusicPlayer() throws Exception {
        long[] loudBytes = AppRun.loudBytes();

        WhiteNoiseEngine engine = AppRun.engine();
        Event alarm = new Event(7, 0, "Music Alarm", 1, 0, 3600);
        DataMap extras = alarm.getEventExtras();
        extras.putInt("eventAction", 3);
        extras.putInt("eventAlarmType", 2);
        extras.putString("eventSoundId", Uri.fromFile(tone()).toString());
        engine.playAlarmForEvent(alarm);
        // The wait needs loudBytes[0] above zero as well as the music player reporting playback.
        AppRun.idleUntil(() -> engine.getAudioEngine().isMusicPlaying() && loudBytes[0] > 0);
        assertTrue(engine.isAlarmPlaying());

        engine.dismissAlarm(alarm);
        AppRun.idleUntil(() -> !engine.getAudioEngine().isMusicPlaying());
        assertFalse(engine.isAlarmPlaying());

        // A music alarm whose file is gone falls back to the backup alarm once it has fired.
        String gone = Uri.fromFile(new File(tone().getParent(), "gone.wav")).toString();
        Event lost = new Event(1, "Lost Music Alarm", 1, 0, 3600);
        lost.getEventExtras().putInt("eventAction", 3);
        lost.getEventExtras().putInt("eventAlarmType", 2);
        lost.getEventExtras().putString("eventSoundId", gone);
        lost.setAddToScheduler(true);
        engine.addEvent(lost);
        engine.scheduleEvent(lost);
        AppRun.idleUntil(() -> engine.isAlarmPlaying() && engine.isPlaying());
        engine.dismissAlarm(lost);
        AppRun.idleUntil(() -> !engine.isPlaying());

        // Music that fails while a sound plays leaves the sound's animation timer running.
        AudioEngine audio = engine.getAudioEngine();
        engine.playSound();
        AppRun.idleUntil(engine::isPlaying);
        audio.playMusic(gone);
        AppRun.idleUntil(() -> audio.getMusicPlayerState() == -2);
        // A one-element array holds the count, since the lambda can capture only effectively final
        // locals.
        int[] ticks = {0};
        audio.addAnimationListener(delta -> ticks[0]++);
        AppRun.idleUntil(() -> ticks[0] > 3);
    }

    /** Ten seconds of a 440 Hz tone as a 16-bit mono WAV file. */
    private static File tone() throws Exception {
        int rate = 44100;
        int samples = rate * 10;
        // 44 header bytes plus 441,000 samples of 2 bytes make 882,044 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The fields, in order: RIFF size 36 + 882,000, a 16-byte fmt chunk, format 1 (PCM), 1
        // channel, 44100 Hz, byte rate 88,200, block align 2, 16 bits, then data size 882,000.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        // The name is fixed, so each call overwrites the same cache file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }
}
