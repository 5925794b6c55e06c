/*
 * Calls the native generator directly to write noise and tone files into a temporary folder, then
 * parses them back as WhiteNoiseData, checks that each holds one PCM sound at 44100 Hz, and
 * measures the samples. Noise colour and band limits are judged by roughness, and tone channels by
 * Goertzel power at chosen frequencies.
 */
package com.zenvira.whitenoise.generator;

import static org.junit.Assert.assertEquals;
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
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GeneratorNativeTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void noiseColourFollowsAlphaAndTheCutsBoundItsBand() throws Exception {
        double brown = roughness(noise(-6, 20, 22000));
        double white = roughness(noise(0, 20, 22000));
        double violet = roughness(noise(6, 20, 22000));
        // Mean squared first difference over mean square: about 2 for white noise, near 0 when the
        // energy sits in low frequencies, toward 4 when it sits near the top.
        assertTrue("brown " + brown, brown < 0.1);
        assertTrue("white " + white, white > 1.7 && white < 2.3);
        assertTrue("violet " + violet, violet > 2.8);
        // For a pure tone at f the ratio is 2 − 2cos(2πf/44100). That is about 0.005 at 500 Hz, so
        // a 500 Hz cut stays under 0.1. At 15000 Hz it is about 3.07 and it nears 4 higher up, so
        // that band passes 3.0.
        assertTrue(roughness(noise(0, 20, 500)) < 0.1);
        assertTrue(roughness(noise(0, 15000, 22000)) > 3.0);
    }

    @Test
    public void differentTonesGiveABinauralStereoFileAndOneToneAMonoFile() throws Exception {
        WhiteNoiseData beat = tone(195, 205);
        assertEquals(2, beat.getSound(0).channels);
        assertEquals(2.0, beat.getDuration(0), 0.001);
        short[] stereo = pcm(beat);
        // Channel 0 is left and channel 1 right in the interleaved data; each must hold its own
        // tone at over 1000 times, about 30 dB, the power of the other tone.
        assertTrue(power(stereo, 2, 0, 195) > 1000 * power(stereo, 2, 0, 205));
        assertTrue(power(stereo, 2, 1, 205) > 1000 * power(stereo, 2, 1, 195));

        WhiteNoiseData mono = tone(440, 440);
        assertEquals(1, mono.getSound(0).channels);
        short[] samples = pcm(mono);
        assertTrue(power(samples, 1, 0, 440) > 1000 * power(samples, 1, 0, 880));
    }

    private WhiteNoiseData noise(int alpha, int lowHz, int highHz) throws Exception {
        String path = new File(dir.getRoot(), "noise.wnd").getPath();
        assertTrue(GeneratorNative.generateNoise(path, true, alpha, lowHz, highHz));
        return read(path);
    }

    private WhiteNoiseData tone(float leftHz, float rightHz) throws Exception {
        String path = new File(dir.getRoot(), "tone.wnd").getPath();
        assertTrue(GeneratorNative.generateTone(path, 2.0, leftHz, rightHz));
        return read(path);
    }

    private static WhiteNoiseData read(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        WhiteNoiseData data = new WhiteNoiseData(RuntimeEnvironment.getApplication(), new ByteArrayInputStream(bytes));
        assertTrue(data.isValid());
        assertEquals(1, data.getSoundCount());
        assertEquals(WhiteNoiseData.WND_FORMAT_PCM, data.getSound(0).format);
        assertEquals(44100, data.getSound(0).rate);
        return data;
    }

    private static short[] pcm(WhiteNoiseData data) {
        byte[] bytes = data.getBytesForSound(0);
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Samples are little-endian: masking the low byte with 0xFF stops sign extension,
            // while the high byte's sign carries into the short. An odd trailing byte is dropped
            // by the division above.
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | bytes[2 * i + 1] << 8);
        }
        return samples;
    }

    private static double roughness(WhiteNoiseData data) {
        short[] x = pcm(data);
        double diff = 0;
        double sum = 0;
        for (int i = 1; i < x.length; i++) {
            diff += Math.pow(x[i] - x[i - 1], 2);
            sum += (double) x[i] * x[i];
        }
        // A silent sound gives 0 / 0, which is NaN, and that fails every bound in the test.
        return diff / sum;
    }

    /** Goertzel power of one channel of interleaved samples at hz. */
    private static double power(short[] x, int channels, int channel, double hz) {
        // The loop runs the Goertzel recurrence over every channels-th sample from channel, and
        // the return gives the squared magnitude at hz.
        double coeff = 2 * Math.cos(2 * Math.PI * hz / 44100);
        double s1 = 0;
        double s2 = 0;
        for (int i = channel; i < x.length; i += channels) {
            double s = x[i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }
}
