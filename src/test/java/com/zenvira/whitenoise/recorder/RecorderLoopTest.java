/*
 * Checks RecorderActivity.nativeLoop, which takes a WAV path and a mode string, returns a uid and
 * writes a .wnd beside the input with the same base name. A one-second mono 44.1 kHz sine becomes
 * a CAF sound that WhiteNoiseData reads as 0.75 s long. A missing file or a stereo file gives an
 * empty uid and no .wnd. wav builds a plain 16-bit PCM file with a 44-byte header in the temporary
 * folder.
 */
package com.zenvira.whitenoise.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvira.whitenoise.common.WhiteNoiseData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecorderLoopTest {

    /**
     * A fresh folder for each test, so recording.wav does not exist yet at the start of the second
     * test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void loopStepTurnsTheRecordingIntoACompressedWndAndGivesAUid() throws Exception {
        File wav = wav("recording.wav", 1, 44100);

        String uid = RecorderActivity.nativeLoop(wav.getPath(), "compress");

        assertFalse(uid.isEmpty());
        // The output sits next to the input, recording.wav giving recording.wnd.
        byte[] bytes = Files.readAllBytes(new File(dir.getRoot(), "recording.wnd").toPath());
        WhiteNoiseData data = new WhiteNoiseData(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(bytes));
        assertTrue(data.isValid());
        WhiteNoiseData.WNDSoundHeader sound = data.getSound(0);
        assertEquals(WhiteNoiseData.WND_FORMAT_CAF, sound.format);
        assertEquals(1, sound.channels);
        assertEquals(44100, sound.rate);
        // A quarter of the second is crossfaded into the start.
        assertEquals(0.75, data.getDuration(0), 0.001);
    }

    @Test
    public void missingOrStereoRecordingGivesNoUidAndNoWnd() throws Exception {
        // The first call is on a path that does not exist yet, and the second writes a stereo file
        // there first.
        assertEquals("", RecorderActivity.nativeLoop(new File(dir.getRoot(), "recording.wav").getPath(), "compress"));
        assertEquals("", RecorderActivity.nativeLoop(wav("recording.wav", 2, 44100).getPath(), "compress"));
        assertFalse(new File(dir.getRoot(), "recording.wnd").exists());
    }

    /** A 440 Hz sine, one second, 16-bit. */
    private File wav(String name, int channels, int rate) throws Exception {
        // Counts interleaved values for one second: mono at 44100 gives 44100 samples, 88200 data
        // bytes and a 44 + 88200 byte file.
        int samples = rate * channels;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, here 36 plus the data size. The rest is a
        // 16-byte fmt chunk: PCM format 1, the channel count, the rate, a byte rate of rate ×
        // channels × 2, a block align of channels × 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // i / channels is integer division, giving the frame index, so both channels of a
            // stereo frame get the same value. The amplitude is 10000 out of 32767.
            b.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate)));
        }
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }
}
