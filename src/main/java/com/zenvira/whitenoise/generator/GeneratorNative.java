package com.zenvira.whitenoise.generator;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseDataWriter;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;

import java.util.Random;

/**
 * Sound synthesis of the generator. Both calls write a .wnd file of 16-bit PCM at 44100 Hz whose
 * end runs straight into its start, so the engine can loop it without a seam.
 */
public class GeneratorNative {

    private static final String TAG = "GeneratorNative";

    private static final int RATE = WhiteNoiseDefs.Sound.SAMPLE_RATE;

    // Noise loop lengths in samples, powers of two for the FFT: about 5.9 s for a preview and
    // 23.8 s for a saved sound.
    private static final int PREVIEW_SAMPLES = 1 << 18;
    private static final int SOUND_SAMPLES = 1 << 20;

    // Noise is scaled to this peak and tones play at this level, both as a fraction of full scale.
    private static final double NOISE_PEAK = 0.9;
    private static final double TONE_LEVEL = 0.5;

    /**
     * Writes mono noise whose spectrum falls or rises by alpha dB per octave (-6 brown, -3 pink,
     * 0 white, 3 blue, 6 violet) and holds only frequencies from lowHz to highHz. The noise is
     * built in the frequency domain over one loop length, with random phases and amplitudes, and
     * turned into samples by an inverse FFT, so it repeats exactly after one loop.
     */
    public static boolean generateNoise(String path, boolean preview, int alpha, int lowHz, int highHz) {
        int n = preview ? PREVIEW_SAMPLES : SOUND_SAMPLES;
        double low = Math.min(lowHz, highHz);
        double high = Math.max(lowHz, highHz);

        double[] re = new double[n];
        double[] im = new double[n];

        // Bin k holds the frequency k * RATE / n. Amplitude goes as f^(alpha / 6.02), so the
        // power changes by alpha dB for each doubling of f.
        double exponent = alpha / (20.0 * Math.log10(2.0));
        int first = (int) Math.ceil(low * n / RATE);
        int last = (int) Math.floor(high * n / RATE);
        first = Math.max(first, 1);
        last = Math.min(last, n / 2 - 1);
        if (first > last) {
            // A band narrower than one bin keeps the bin nearest to it.
            first = last = Math.max(1, Math.min(n / 2 - 1, (int) Math.round(low * n / RATE)));
        }

        Random random = new Random();
        for (int k = first; k <= last; k++) {
            double amplitude = Math.pow((double) k * RATE / n / 1000.0, exponent);
            re[k] = amplitude * random.nextGaussian();
            im[k] = amplitude * random.nextGaussian();
            // The mirrored conjugate bin makes the signal real.
            re[n - k] = re[k];
            im[n - k] = -im[k];
        }

        inverseFft(re, im);

        double peak = 0.0;
        for (int i = 0; i < n; i++) {
            peak = Math.max(peak, Math.abs(re[i]));
        }
        if (peak <= 0.0) {
            Log.e(TAG, "Generated noise is silent.");
            return false;
        }

        double scale = NOISE_PEAK * 32767.0 / peak;
        short[] samples = new short[n];
        for (int i = 0; i < n; i++) {
            samples[i] = (short) Math.round(re[i] * scale);
        }

        Log.d(TAG, "Noise alpha " + alpha + " dB/octave, " + low + "-" + high + " Hz, " + n + " samples.");
        return WhiteNoiseDataWriter.writePcm(path, samples, 1, RATE);
    }

    /**
     * Writes seconds of a sine at leftHz in the left channel and rightHz in the right one (a
     * binaural beat when they differ), or one mono sine when they are equal. Each frequency is
     * rounded to whole cycles within the length, so with 2 seconds any multiple of 0.5 Hz is kept
     * exactly and the loop has no seam.
     */
    public static boolean generateTone(String path, double seconds, float leftHz, float rightHz) {
        int n = (int) Math.round(seconds * RATE);
        if (n <= 0) {
            Log.e(TAG, "Invalid tone length: " + seconds);
            return false;
        }

        int channels = leftHz == rightHz ? 1 : 2;
        long[] cycles = { Math.round(leftHz * seconds), Math.round(rightHz * seconds) };

        short[] samples = new short[n * channels];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < channels; c++) {
                // The phase is taken modulo the length in whole numbers, so it stays exact.
                double phase = 2.0 * Math.PI * ((cycles[c] * i) % n) / n;
                samples[i * channels + c] = (short) Math.round(TONE_LEVEL * 32767.0 * Math.sin(phase));
            }
        }

        Log.d(TAG, "Tone " + leftHz + "/" + rightHz + " Hz, " + n + " samples, " + channels + " channels.");
        return WhiteNoiseDataWriter.writePcm(path, samples, channels, RATE);
    }

    /**
     * In-place radix-2 inverse FFT without the 1/n scale; the length must be a power of two.
     */
    private static void inverseFft(double[] re, double[] im) {
        int n = re.length;

        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }

        for (int len = 2; len <= n; len <<= 1) {
            int half = len >> 1;
            for (int k = 0; k < half; k++) {
                double angle = 2.0 * Math.PI * k / len;
                double wr = Math.cos(angle);
                double wi = Math.sin(angle);
                for (int i = k; i < n; i += len) {
                    int j = i + half;
                    double xr = re[j] * wr - im[j] * wi;
                    double xi = re[j] * wi + im[j] * wr;
                    re[j] = re[i] - xr;
                    im[j] = im[i] - xi;
                    re[i] += xr;
                    im[i] += xi;
                }
            }
        }
    }
}
