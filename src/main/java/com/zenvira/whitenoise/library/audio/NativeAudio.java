/*
 * Keeps the whole engine in static fields guarded by LOCK. The mixing thread holds that lock while
 * it renders each buffer, so any setter takes effect at a buffer boundary and blocks for at most
 * one render. The expected order is: set the output options, call addSound once per sound (its
 * position in sSounds is its stream index), call applySoundParams, then play. animate runs
 * regularly and stop unloads the sounds. play and playEffect start a Mixer with its own AudioTrack
 * when none runs, and a Mixer ends itself once no sound plays and no effect is active.
 */
package com.zenvira.whitenoise.library.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.WhiteNoiseData;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.UtilsJNI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The sound engine AudioEngine drives when native audio is on, kept in the static form of the
 * native library it stands for.
 *
 * Sounds are read with the Java path's decoders (CAFStream with IMA4Decoder, PartialStream, the
 * .wnd container of WhiteNoiseData) straight from the file, or from the asset's window of the APK.
 * A single mixing thread resamples every sound to the output rate, applies its volume, pitch and
 * moving position, then the master volume, fade and cross-fade, and writes 16-bit stereo PCM to
 * one streaming AudioTrack. Sounds loop; effects play once over the mix. Fades, cross-fades and
 * sound motion step on animate(), which AudioEngine calls 30 times a second.
 */
public class NativeAudio {
    private static final String TAG = "NativeAudio";

    // Fade steps are given per animation frame of 1/30 s
    private static final float FRAME_TIME = 1f / 30f;
    // At speed 1 a moving sound goes round (or swings through) once every 5 seconds
    private static final float MAX_TURNS_PER_SECOND = 0.2f;
    // Frames decoded from a sound at a time
    private static final int CHUNK_FRAMES = 1024;

    /**
     * Guards every static field below and the state of each Voice. The Mixer holds it for a whole
     * buffer render, including any wait on worker threads.
     */
    private static final Object LOCK = new Object();

    // Output settings, applied when the output starts
    private static int sSampleRate = 44100;
    /**
     * Frames per buffer when above 0; otherwise sDefaultBufferSize is used. The four buffer
     * settings are only read by framesPerBufferLocked when a new Mixer starts.
     */
    private static int sOutputFrames = 0;
    private static int sDefaultBufferSize = 1024;
    private static int sMaxBufferSize = 8192;
    private static int sBufferFactor = 1;
    /**
     * Read by poolLocked on every buffer, so changing it during playback replaces the worker pool
     * at the next buffer.
     */
    private static int sThreads = 0;
    /**
     * Read once in each openSource call, so it only affects sounds and effects opened afterwards.
     */
    private static boolean sDecodeCaching = false;
    /**
     * Bytes of cache files written by this process. writeCache checks this sum plus the new file's
     * size against the free space given through UtilsJNI.
     */
    private static long sCacheBytesWritten = 0;

    // Master settings
    private static float sVolume = 1.0f;
    /**
     * Master pitch and balance, each kept within -1..1 by their setters.
     */
    private static float sPitch = 0.0f;
    private static float sBalance = 0.0f;
    private static boolean sMono = false;
    private static float sEffectVolume = 1.0f;

    /**
     * Current fade, its target and its step per 1/30 s. The cross-fade fields below work the same
     * way, and both multiply into the master gain.
     */
    private static float sFade = 1.0f;
    private static float sTargetFade = 1.0f;
    private static float sFadeStep = 0.0f;
    private static float sCrossFade = 1.0f;
    private static float sTargetCrossFade = 1.0f;
    private static float sCrossFadeStep = 0.0f;
    // Master gain of the last buffer, ramped from so gain changes do not click
    private static float sMixGain = -1.0f;

    /**
     * Looping sounds in load order. The list index is the stream index taken by applySoundParams
     * and the stream getters, and stopLocked empties the list, so indices restart at 0.
     */
    private static final ArrayList<Voice> sSounds = new ArrayList<>();
    /**
     * Effects by slot number. A slot keeps its Voice after it has played, so playEffect can replay
     * it without loading it again.
     */
    private static final HashMap<Integer, Voice> sEffects = new HashMap<>();
    /**
     * True between a successful play and the next stop or output failure. renderLocked mixes the
     * sounds only while it is set.
     */
    private static boolean sPlaying = false;

    /**
     * The running output thread, or null. A Mixer that finds this field no longer pointing to
     * itself ends, which is how shutdown stops the output.
     */
    private static Mixer sMixer;
    private static ExecutorService sPool;
    private static int sPoolThreads = 0;
    /**
     * Sum of the sounds for one buffer, taken before the master gain. It is grown to the largest
     * buffer seen and reused by each render under LOCK.
     */
    private static float[] sSoundMix = new float[0];

    /* Engine */

    public static void createEngine() {
        // Only logs the output rate; none of the other methods depend on it having been called.
        synchronized (LOCK) {
            Log.d(TAG, "Audio engine ready. Output rate: " + sSampleRate);
        }
    }

    /**
     * Stops and unloads everything and ends the mixing thread.
     */
    public static void shutdown() {
        // Clearing sMixer makes the running Mixer end after its current buffer and drain its
        // track. Shutting the pool down lets its threads end once they are idle.
        synchronized (LOCK) {
            stopLocked();
            for (Voice effect : sEffects.values()) {
                effect.close();
            }
            sEffects.clear();

            sMixer = null;
            if (sPool != null) {
                sPool.shutdown();
                sPool = null;
                sPoolThreads = 0;
            }
        }
    }

    public static void setNativeOutputFrames(int frames) {
        // This and the buffer setters below are read only when a new Mixer starts, so a running
        // output keeps its rate and buffer size.
        synchronized (LOCK) { sOutputFrames = frames; }
    }

    public static void setNativeSampleRate(int rate) {
        // A rate of 0 or less is ignored and the previous rate stays.
        synchronized (LOCK) { if (rate > 0) sSampleRate = rate; }
    }

    public static void setDefaultBufferSize(int frames) {
        synchronized (LOCK) { sDefaultBufferSize = frames; }
    }

    public static void setMaxBufferSize(int frames) {
        synchronized (LOCK) { sMaxBufferSize = frames; }
    }

    public static void setBufferFactor(int factor) {
        synchronized (LOCK) { sBufferFactor = factor; }
    }

    /**
     * 0 mixes every sound on the output thread. A larger count renders the sounds in parallel on
     * that many worker threads.
     */
    public static void setThreadedPlayback(int numThreads) {
        synchronized (LOCK) { sThreads = numThreads; }
    }

    /**
     * While on, compressed sounds are decoded once into the cache directory set through UtilsJNI
     * and later played from there.
     */
    public static void setDecodeCaching(boolean enabled) {
        synchronized (LOCK) { sDecodeCaching = enabled; }
    }

    /* Sounds */

    /**
     * Loads a looping sound as the next stream index. offset and length give the sound's window
     * inside the file (an asset inside the APK); a length of 0 or less reads to the end. soundIndex
     * picks the sound of a .wnd file. Sounds are spread over the worker threads, so thread is not
     * used.
     */
    public static boolean addSound(String path, String uid, int soundIndex, int thread, long offset, long length) {
        // The file is opened and decoded, or read from the cache, before LOCK is taken, so a slow
        // load does not hold up the mixing thread.
        Voice voice;
        try {
            voice = new Voice(uid, openSource(path, soundIndex, offset, length), true);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load sound " + uid + " from " + path + ": " + e.getMessage());
            return false;
        }

        synchronized (LOCK) {
            // A sound may be added during playback. It joins the mix at the next buffer with
            // volume 1 at the centre until applySoundParams changes that.
            sSounds.add(voice);
        }
        return true;
    }

    public static void applySoundParams(int streamIndex, float volume, float pitch, float x, float y, float speed, float radius, int mode) {
        synchronized (LOCK) {
            // An index outside the loaded sounds is ignored without any message.
            if (streamIndex >= 0 && streamIndex < sSounds.size()) {
                sSounds.get(streamIndex).setParams(volume, pitch, x, y, speed, radius, mode);
            }
        }
    }

    /**
     * Starts the loaded sounds. False when nothing is loaded or the output cannot start.
     */
    public static boolean play() {
        synchronized (LOCK) {
            // Effects do not count as something to play here: with no sounds loaded play fails
            // even while an effect sounds.
            if (sSounds.isEmpty()) {
                Log.e(TAG, "Nothing to play.");
                return false;
            }

            // Starts output only when no Mixer runs. If one already runs for effects, the sounds
            // join it at its next buffer.
            if (!startOutputLocked()) {
                return false;
            }

            sPlaying = true;
            return true;
        }
    }

    public static boolean isPlaying() {
        synchronized (LOCK) {
            return sPlaying;
        }
    }

    /**
     * Stops and unloads the sounds. Effects keep playing, and fades keep their values.
     */
    public static void stop() {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    public static double getCurrentTime(int streamIndex) {
        synchronized (LOCK) {
            // Seconds since the sound last started its loop, from frames read from the source; 0
            // for an unknown index.
            if (streamIndex >= 0 && streamIndex < sSounds.size()) {
                return sSounds.get(streamIndex).getCurrentTime();
            }
            return 0;
        }
    }

    public static double getDuration(int streamIndex) {
        synchronized (LOCK) {
            if (streamIndex >= 0 && streamIndex < sSounds.size()) {
                // Taken from the decoded byte length of the source; 0 when that length is unknown.
                return sSounds.get(streamIndex).source.getDuration();
            }
            return 0;
        }
    }

    public static float getStreamCurrentX(int streamIndex) {
        synchronized (LOCK) {
            if (streamIndex >= 0 && streamIndex < sSounds.size()) {
                // The position after motion and the clamp to the pad, as last computed by
                // applySoundParams or animate.
                return sSounds.get(streamIndex).currentX;
            }
            return 0;
        }
    }

    public static float getStreamCurrentY(int streamIndex) {
        synchronized (LOCK) {
            if (streamIndex >= 0 && streamIndex < sSounds.size()) {
                return sSounds.get(streamIndex).currentY;
            }
            return 0;
        }
    }

    /* Effects */

    /**
     * Loads a sound that plays once into the effect slot, replacing what the slot held.
     */
    public static boolean loadEffect(String path, int soundIndex, int slot, long offset, long length) {
        Voice voice;
        try {
            // Opened outside LOCK like a sound, as a Voice that does not loop and stays inactive
            // until playEffect.
            voice = new Voice("effect " + slot, openSource(path, soundIndex, offset, length), false);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load effect from " + path + ": " + e.getMessage());
            return false;
        }

        synchronized (LOCK) {
            // The replaced Voice is closed under LOCK, so the Mixer never renders it after this
            // point.
            Voice old = sEffects.put(slot, voice);
            if (old != null) {
                old.close();
            }
        }
        return true;
    }

    public static void applyEffectParams(int slot, float volume, float pitch, float x, float y, float speed, float radius) {
        synchronized (LOCK) {
            Voice effect = sEffects.get(slot);
            if (effect != null) {
                // Effects always get mode 0, so a moving effect circles its position and never
                // swings.
                effect.setParams(volume, pitch, x, y, speed, radius, 0);
            }
        }
    }

    /**
     * Plays the effect in the slot once from its start.
     */
    public static void playEffect(int slot) {
        synchronized (LOCK) {
            Voice effect = sEffects.get(slot);
            if (effect == null) {
                Log.e(TAG, "No effect loaded in slot " + slot);
                return;
            }

            // restart rewinds the source and resampler, so playing an effect that is still
            // sounding cuts it off and starts it over.
            effect.restart();
            effect.active = true;
            // An effect needs output even when no sounds play. If the output cannot start, the
            // effect is marked inactive again so isEffectPlaying stays false.
            if (!startOutputLocked()) {
                effect.active = false;
            }
        }
    }

    public static boolean isEffectPlaying(int slot) {
        synchronized (LOCK) {
            Voice effect = sEffects.get(slot);
            // renderLocked clears active when an effect reaches its end, so this turns false on
            // its own after a single play.
            return effect != null && effect.active;
        }
    }

    public static void stopEffects() {
        synchronized (LOCK) {
            for (Voice effect : sEffects.values()) {
                // Only marks the effects inactive. Their files stay open and their positions stay
                // where they stopped until the next playEffect restarts them.
                effect.active = false;
            }
        }
    }

    public static void setEffectVolume(float volume) {
        // Applied to effects alone and after the master gain, so master volume, fade and
        // cross-fade leave effects unchanged. Balance and mono still apply to them.
        synchronized (LOCK) { sEffectVolume = clamp(volume, 0, 1); }
    }

    public static float getEffectVolume() {
        synchronized (LOCK) { return sEffectVolume; }
    }

    /* Master settings */

    public static void setVolume(float volume) {
        synchronized (LOCK) { sVolume = clamp(volume, 0, 1); }
    }

    public static float getVolume() {
        synchronized (LOCK) { return sVolume; }
    }

    /**
     * The level the sounds are heard at: volume times fade times cross-fade.
     */
    public static float getScaledVolume() {
        // The same product renderLocked applies to the sounds, reached by the Mixer over at most
        // one buffer. Effects are not scaled by it.
        synchronized (LOCK) { return sVolume * sFade * sCrossFade; }
    }

    /**
     * -1..1. Together with a sound's own pitch it changes the playback rate by up to a quarter per
     * unit, as AudioThread does.
     */
    public static void setPitch(float pitch) {
        // Example: a master pitch of 0.4 with a sound pitch of 0.4 gives a rate of 1 + 0.25 × 0.8
        // = 1.2.
        synchronized (LOCK) { sPitch = clamp(pitch, -1, 1); }
    }

    /**
     * -1 (left) .. 1 (right); the other side is turned down.
     */
    public static void setBalance(float balance) {
        // Example: a balance of 0.4 leaves the right channel at full level and scales the left one
        // by 0.6.
        synchronized (LOCK) { sBalance = clamp(balance, -1, 1); }
    }

    public static void setMonoPlayback(boolean mono) {
        // Averages left and right after the effects are mixed in and before the balance is
        // applied.
        synchronized (LOCK) { sMono = mono; }
    }

    /* Fades. A value set directly also becomes the target; a target is then approached by the
       given step per 1/30 s on animate(). */

    public static void setFadeFactor(float fade) {
        synchronized (LOCK) {
            // A direct value cancels any running ramp: the target equals the value and the step
            // becomes 0.
            sFade = sTargetFade = clamp(fade, 0, 1);
            sFadeStep = 0;
        }
    }

    public static float getFadeFactor() {
        synchronized (LOCK) { return sFade; }
    }

    /**
     * The step is per 1/30 s, and a step of 0 or less makes the next animate jump straight to the
     * target. Example: from 1 toward 0 with step 0.05, animate(1/30) gives 0.95 and twenty such
     * calls reach 0.
     */
    public static void setTargetFadeFactor(float target, float step) {
        synchronized (LOCK) {
            sTargetFade = clamp(target, 0, 1);
            sFadeStep = step;
        }
    }

    public static float getTargetFadeFactor() {
        synchronized (LOCK) { return sTargetFade; }
    }

    public static void setCrossFadeFactor(float fade) {
        synchronized (LOCK) {
            sCrossFade = sTargetCrossFade = clamp(fade, 0, 1);
            sCrossFadeStep = 0;
        }
    }

    public static float getCrossFadeFactor() {
        synchronized (LOCK) { return sCrossFade; }
    }

    /**
     * Works like setTargetFadeFactor, on the cross-fade.
     */
    public static void setTargetCrossFade(float target, float step) {
        synchronized (LOCK) {
            sTargetCrossFade = clamp(target, 0, 1);
            sCrossFadeStep = step;
        }
    }

    public static float getTargetCrossFade() {
        synchronized (LOCK) { return sTargetCrossFade; }
    }

    /**
     * Moves the fades toward their targets and the moving sounds along their paths by delta
     * seconds.
     */
    public static void animate(float delta) {
        synchronized (LOCK) {
            // Converts delta into 1/30 s frames so the steps follow real time: animate(0.1) with a
            // step of 0.05 moves the fade by 0.15.
            float frames = delta / FRAME_TIME;
            sFade = approach(sFade, sTargetFade, sFadeStep * frames);
            sCrossFade = approach(sCrossFade, sTargetCrossFade, sCrossFadeStep * frames);

            for (Voice sound : sSounds) {
                sound.move(delta);
            }
            // Effects move as well, whether or not they are playing.
            for (Voice effect : sEffects.values()) {
                effect.move(delta);
            }
        }
    }

    /* Internals */

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Steps value toward target without passing it. A step of 0 or less jumps to the target at
     * once.
     */
    private static float approach(float value, float target, float step) {
        if (step <= 0) {
            return target;
        }
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    /**
     * Closes the sounds' files and empties sSounds. The Mixer is not stopped here; it ends at its
     * next buffer unless an effect is still active.
     */
    private static void stopLocked() {
        sPlaying = false;
        for (Voice sound : sSounds) {
            sound.close();
        }
        sSounds.clear();
    }

    private static boolean hasActiveEffectsLocked() {
        for (Voice effect : sEffects.values()) {
            if (effect.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Examples: sOutputFrames 0 with a default of 1024 and factor 1 gives 1024; 256 with factor 4
     * gives 1024; 8192 with factor 2 is cut to a maximum of 8192. The result is never below 64.
     */
    private static int framesPerBufferLocked() {
        int frames = (sOutputFrames > 0 ? sOutputFrames : sDefaultBufferSize) * Math.max(1, sBufferFactor);
        if (sMaxBufferSize > 0 && frames > sMaxBufferSize) {
            frames = sMaxBufferSize;
        }
        return Math.max(frames, 64);
    }

    /**
     * Starts the mixing thread with a new AudioTrack unless it runs already.
     */
    private static boolean startOutputLocked() {
        // A running Mixer is reused, and its rate and buffer size stay as they were when it
        // started.
        if (sMixer != null) {
            return true;
        }

        final int frames = framesPerBufferLocked();
        final int rate = sSampleRate;
        final int channels = AudioFormat.CHANNEL_OUT_STEREO;
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;

        // Room for two buffers, so one can be written while the other plays
        int size = Math.max(AudioTrack.getMinBufferSize(rate, channels, encoding), frames * 4 * 2);

        // Example for the size above: 1024 frames give 1024 × 4 bytes (two 16-bit channels) × 2 =
        // 8192 bytes, unless the platform minimum is larger.
        AudioTrack track;
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, encoding, size, AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create audio output: " + e.getMessage());
            return false;
        }

        // A track that was created but did not initialize is released here, because no Mixer will
        // own it.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Audio output failed to initialize.");
            track.release();
            return false;
        }

        Log.d(TAG, "Starting audio output at " + rate + " Hz, " + frames + " frames per buffer.");
        // -1 makes the first buffer use the current gain without a ramp, so new output does not
        // slide from an old level.
        sMixGain = -1.0f;
        // From here the Mixer owns the track and releases it when it ends.
        sMixer = new Mixer(track, frames, rate);
        sMixer.start();
        return true;
    }

    /**
     * Returns null when threading is off and disposes of any pool. A changed thread count replaces
     * the pool. shutdown lets tasks already queued finish but accepts no new ones.
     */
    private static ExecutorService poolLocked() {
        if (sThreads <= 0) {
            if (sPool != null) {
                sPool.shutdown();
                sPool = null;
                sPoolThreads = 0;
            }
            return null;
        }

        if (sPool == null || sPoolThreads != sThreads) {
            if (sPool != null) {
                sPool.shutdown();
            }
            // Daemon threads, so idle workers do not keep the process alive. They run at the same
            // priority as the Mixer.
            sPool = Executors.newFixedThreadPool(sThreads, runnable -> {
                Thread thread = new Thread(runnable, TAG + " worker");
                thread.setDaemon(true);
                thread.setPriority(Thread.MAX_PRIORITY);
                return thread;
            });
            sPoolThreads = sThreads;
        }
        return sPool;
    }

    /**
     * Renders one buffer of interleaved stereo samples into mix.
     */
    private static void renderLocked(float[] mix, int frames, int rate) throws Exception {
        // The sounds are summed apart from mix so the master gain scales them alone. Effects are
        // added into mix afterwards.
        final int samples = frames * 2;
        if (sSoundMix.length < samples) {
            sSoundMix = new float[samples];
        }
        // Cleared each buffer because voices add into the array rather than overwrite it.
        Arrays.fill(sSoundMix, 0, samples, 0f);

        // With sPlaying false the Mixer runs only for effects, and the sound part of the mix stays
        // silent.
        if (sPlaying) {
            renderSoundsLocked(sSoundMix, frames, rate);
        }

        // Master volume, fade and cross-fade, ramped over the buffer
        float gain = sVolume * sFade * sCrossFade;
        // Ramp example: a gain falling from 1 to 0.5 over 1024 frames gives frame i the gain 1 -
        // 0.5 × (i + 1) / 1024. The last frame is exactly 0.5, and the next buffer starts from
        // there.
        float startGain = sMixGain < 0 ? gain : sMixGain;
        for (int i = 0; i < frames; i++) {
            float g = startGain + (gain - startGain) * (i + 1) / frames;
            mix[2 * i] = sSoundMix[2 * i] * g;
            mix[2 * i + 1] = sSoundMix[2 * i + 1] * g;
        }
        sMixGain = gain;

        // Effects play over the mix at the effect volume
        for (Voice effect : sEffects.values()) {
            if (effect.active) {
                // Effects take no master pitch, and get sEffectVolume on top of their own volume.
                effect.render(mix, frames, rate, 0f, sEffectVolume);
                // Clearing active lets the Mixer end once no sound plays and no effect is left.
                if (effect.ended) {
                    effect.active = false;
                }
            }
        }

        // Only the side opposite the balance is turned down; at 0 both factors are 1.
        float left = sBalance > 0 ? 1 - sBalance : 1;
        float right = sBalance < 0 ? 1 + sBalance : 1;
        for (int i = 0; i < frames; i++) {
            float l = mix[2 * i];
            float r = mix[2 * i + 1];
            if (sMono) {
                l = r = (l + r) * 0.5f;
            }
            mix[2 * i] = l * left;
            mix[2 * i + 1] = r * right;
        }
    }

    private static void renderSoundsLocked(float[] dst, final int frames, final int rate) throws Exception {
        final float pitch = sPitch;
        ExecutorService pool = poolLocked();

        // With no pool or fewer than two sounds, every sound renders in turn straight into dst.
        if (pool == null || sSounds.size() < 2) {
            for (Voice sound : sSounds) {
                sound.render(dst, frames, rate, pitch, 1f);
            }
            return;
        }

        // Each sound renders into its own zeroed scratch array on a worker, so no two threads
        // write the same array.
        List<Future<?>> futures = new ArrayList<>(sSounds.size());
        for (final Voice sound : sSounds) {
            final float[] scratch = sound.scratch(frames * 2);
            futures.add(pool.submit(() -> sound.render(scratch, frames, rate, pitch, 1f)));
        }
        // get waits for each task and rethrows a worker's exception, which ends the Mixer through
        // its catch. LOCK stays held meanwhile, so no setting can change during the parallel
        // render.
        for (Future<?> future : futures) {
            future.get();
        }
        // The scratch buffers are summed into dst in list order only after every task has
        // finished.
        for (Voice sound : sSounds) {
            float[] scratch = sound.scratch;
            for (int i = 0; i < frames * 2; i++) {
                dst[i] += scratch[i];
            }
        }
    }

    /**
     * Writes the mix to the AudioTrack until nothing plays any more.
     */
    private static final class Mixer extends Thread {
        /**
         * Fixed for the life of this thread; later setting changes apply only to the next Mixer.
         */
        private final AudioTrack track;
        private final int frames;
        private final int rate;

        Mixer(AudioTrack track, int frames, int rate) {
            super(TAG);
            this.track = track;
            this.frames = frames;
            this.rate = rate;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            // Float mix of one buffer and its 16-bit form, 4 bytes per stereo frame.
            final float[] mix = new float[frames * 2];
            final byte[] out = new byte[frames * 4];
            // Frames handed to the track, compared with the playback head while the track drains.
            long written = 0;

            try {
                while (true) {
                    synchronized (LOCK) {
                        // Ends when it has been replaced or cleared by shutdown, or when nothing
                        // is left to play. Clearing sMixer only while it still points here leaves
                        // a newer Mixer in place.
                        if (sMixer != this || (!sPlaying && !hasActiveEffectsLocked())) {
                            if (sMixer == this) {
                                sMixer = null;
                            }
                            break;
                        }
                        // Only the render runs under LOCK. Conversion and the blocking write
                        // happen outside it, so callers are not held up while the track waits.
                        renderLocked(mix, frames, rate);
                    }

                    for (int i = 0; i < mix.length; i++) {
                        // Clipped to the 16-bit range and stored little-endian, low byte first.
                        int sample = Math.round(mix[i]);
                        if (sample > 32767) sample = 32767;
                        else if (sample < -32768) sample = -32768;
                        out[2 * i] = (byte) sample;
                        out[2 * i + 1] = (byte) (sample >> 8);
                    }

                    // In stream mode write blocks until the track has room, which paces this loop
                    // to the output rate.
                    track.write(out, 0, out.length);
                    written += frames;
                    // Playback starts only after the first buffer is queued, so the track never
                    // starts empty.
                    if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        track.play();
                    }
                }
            } catch (Exception e) {
                // sPlaying is cleared but the sounds stay loaded, so a later play starts a new
                // Mixer with them.
                Log.e(TAG, "Audio output failed: " + e.getMessage());
                synchronized (LOCK) {
                    if (sMixer == this) {
                        sMixer = null;
                        sPlaying = false;
                    }
                }
            }

            try {
                if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                    // In stream mode stop lets the queued data play out. The loop below waits for
                    // that by watching the playback head.
                    track.stop();
                    // Let the queued samples play out before the track is released; each wait is
                    // at most the track's two buffers, as the head may read 0 once stopped
                    long head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                    // The loop also ends when the head does not move between two waits. Example at
                    // 44100 Hz with 1024-frame buffers and 5000 frames left: the wait is min(5000,
                    // 2048) × 1000 / 44100 = 46 ms.
                    long last = -1;
                    while (head < written && head != last) {
                        last = head;
                        Thread.sleep(Math.max(1, Math.min(written - head, 2L * frames) * 1000 / rate));
                        head = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to stop audio output: " + e.getMessage());
            }
            // Released on every path, including after a failed stop.
            track.release();
            Log.d(TAG, "Audio output stopped.");
        }
    }

    /**
     * One playing sound or effect: its decoder, its settings and a linear resampler.
     */
    private static final class Voice {
        /**
         * Used only in log messages.
         */
        final String name;
        final PcmSource source;
        final boolean loop;

        /**
         * Settings from setParams: volume 0..1, pitch -1..1, x and y the set position on the pad,
         * speed and radius the motion, and mode its kind.
         */
        float volume = 1.0f;
        float pitch = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        float speed = 0.0f;
        float radius = 0.0f;
        int mode = 0;
        /**
         * Position after motion and the clamp to the pad; render derives gain and pan from it.
         */
        float currentX = 0.0f;
        float currentY = 0.0f;
        /**
         * Angle of the motion in radians, advanced by move.
         */
        double phase = 0.0;

        /**
         * Marks a playing effect. Sounds render whenever sPlaying is set, whatever this flag
         * holds.
         */
        boolean active = false;
        /**
         * Set at the end of a sound that plays once, after a read failure, or by close; render
         * then adds nothing.
         */
        boolean ended = false;
        /**
         * Source frames read since the last loop start; reset to 0 when the sound wraps or
         * restarts.
         */
        long framesInLoop = 0;
        /**
         * Per-voice output for parallel rendering.
         */
        float[] scratch = new float[0];

        /**
         * Decoded stereo frames, up to CHUNK_FRAMES at a time; chunkPos is the next one to use.
         */
        private final short[] chunk = new short[CHUNK_FRAMES * 2];
        private int chunkFrames = 0;
        private int chunkPos = 0;
        /**
         * The two source frames the output lies between. frac is how far past l0 the output is,
         * from 0 to just under 1.
         */
        private float l0, r0, l1, r1;
        private double frac = 0.0;
        private boolean primed = false;
        // Gains of the last buffer, ramped from so changes do not click
        private float gainLeft = -1.0f;
        private float gainRight = -1.0f;

        Voice(String name, PcmSource source, boolean loop) {
            this.name = name;
            this.source = source;
            this.loop = loop;
        }

        void setParams(float volume, float pitch, float x, float y, float speed, float radius, int mode) {
            // Volume and pitch are clamped; position, speed and radius are taken as given.
            this.volume = clamp(volume, 0, 1);
            this.pitch = clamp(pitch, -1, 1);
            this.x = x;
            this.y = y;
            this.speed = speed;
            this.radius = radius;
            this.mode = mode;
            // Recomputed at once, so the new position applies before the next animate.
            updatePosition();
        }

        /**
         * With speed and radius set, mode 0 circles the set position at that radius and mode 1
         * swings from side to side through it.
         */
        void move(float delta) {
            // Example: at speed 1 each 1/30 s adds 2π × 0.2 / 30 ≈ 0.042 rad. A speed or radius of
            // 0 freezes the phase.
            if (speed > 0 && radius > 0) {
                phase += 2.0 * Math.PI * MAX_TURNS_PER_SECOND * speed * delta;
                // Keeps the phase within one turn; only one turn is taken off per call.
                if (phase > 2.0 * Math.PI) {
                    phase -= 2.0 * Math.PI;
                }
            }
            updatePosition();
        }

        private void updatePosition() {
            float cx = x;
            float cy = y;
            if (speed > 0 && radius > 0) {
                // Mode 1 moves along x only, between x - radius and x + radius.
                if (mode == 1) {
                    cx = x + radius * (float) Math.sin(phase);
                } else {
                    cx = x + radius * (float) Math.cos(phase);
                    cy = y + radius * (float) Math.sin(phase);
                }
            }

            // The listener sits in the middle of a pad of radius 1
            float distance = (float) Math.sqrt(cx * cx + cy * cy);
            // Example: (0.8, 0.9) lies 1.204 from the middle and is moved to (0.664, 0.747) on the
            // edge.
            if (distance > 1) {
                cx /= distance;
                cy /= distance;
            }
            currentX = cx;
            currentY = cy;
        }

        double getCurrentTime() {
            // Frames read divided by the source rate; 0 when the rate is unknown.
            return source.rate > 0 ? framesInLoop / (double) source.rate : 0;
        }

        /**
         * Grown but never shrunk, and zeroed over the requested length only.
         */
        float[] scratch(int samples) {
            if (scratch.length < samples) {
                scratch = new float[samples];
            }
            Arrays.fill(scratch, 0, samples, 0f);
            return scratch;
        }

        void restart() {
            try {
                // A failed rewind is only logged, and the resampler is reset all the same.
                source.reset();
            } catch (IOException e) {
                Log.e(TAG, "Failed to rewind " + name + ": " + e.getMessage());
            }
            chunkFrames = chunkPos = 0;
            framesInLoop = 0;
            frac = 0.0;
            primed = false;
            ended = false;
            // -1 makes the first buffer after a restart use the target gains directly.
            gainLeft = gainRight = -1.0f;
        }

        void close() {
            active = false;
            // ended makes any later render return at once.
            ended = true;
            source.close();
        }

        /**
         * Adds frames of this voice into dst. A sound is louder the nearer it is to the middle and
         * leans toward the side it is on.
         */
        void render(float[] dst, int frames, int outRate, float masterPitch, float extraGain) {
            if (ended) {
                return;
            }

            // Priming puts the first frame in l0 and the second in l1. A sound of one frame holds
            // it in both, and a sound with no frames ends at once.
            if (!primed) {
                if (!nextFrame()) {
                    ended = true;
                    return;
                }
                l0 = l1;
                r0 = r1;
                if (!nextFrame()) {
                    l1 = l0;
                    r1 = r0;
                }
                frac = 0.0;
                primed = true;
            }

            float distance = Math.min(1f, (float) Math.sqrt(currentX * currentX + currentY * currentY));
            // Example: at distance 0.5 with volume 0.8 the gain is 0.8 × 0.75 = 0.6, and a pan of
            // 0.5 then gives 0.3 on the left and 0.6 on the right.
            float gain = volume * (1f - 0.5f * distance) * extraGain;
            float pan = clamp(currentX, -1, 1);
            float targetLeft = gain * (pan > 0 ? 1 - pan : 1);
            float targetRight = gain * (pan < 0 ? 1 + pan : 1);
            // Ramps from the last buffer's gains to the new ones over this buffer.
            float startLeft = gainLeft < 0 ? targetLeft : gainLeft;
            float startRight = gainRight < 0 ? targetRight : gainRight;

            double rateScale = 1.0 + 0.25 * (pitch + masterPitch);
            // Example: a 22050 Hz source played at 44100 Hz with a scale of 1 gives a step of 0.5,
            // so each source frame spans two output frames.
            double step = source.rate * rateScale / outRate;

            for (int i = 0; i < frames; i++) {
                float t = (i + 1) / (float) frames;
                float gl = startLeft + (targetLeft - startLeft) * t;
                float gr = startRight + (targetRight - startRight) * t;
                float f = (float) frac;

                // Linear interpolation between the two frames at frac.
                dst[2 * i] += (l0 + (l1 - l0) * f) * gl;
                dst[2 * i + 1] += (r0 + (r1 - r0) * f) * gr;

                frac += step;
                // A step above 1 passes several source frames per output frame; a step of 2 skips
                // every other frame.
                while (frac >= 1.0) {
                    frac -= 1.0;
                    l0 = l1;
                    r0 = r1;
                    if (!nextFrame()) {
                        // The rest of the buffer gets nothing from this voice.
                        ended = true;
                        break;
                    }
                }
                if (ended) {
                    break;
                }
            }

            // The next buffer ramps from where this one ended.
            gainLeft = targetLeft;
            gainRight = targetRight;
        }

        /**
         * Reads the next source frame into l1/r1, going back to the start at the end of a looping
         * sound. False at the end of a sound that plays once, or on a read error.
         */
        private boolean nextFrame() {
            // Refills the chunk once it is used up. A looping sound that reads nothing rewinds
            // once and reads again; if that also yields nothing, the sound ends.
            if (chunkPos >= chunkFrames) {
                try {
                    chunkFrames = source.read(chunk, CHUNK_FRAMES);
                    if (chunkFrames <= 0 && loop) {
                        source.reset();
                        framesInLoop = 0;
                        chunkFrames = source.read(chunk, CHUNK_FRAMES);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read " + name + ": " + e.getMessage());
                    // A read error is treated like the end of the sound.
                    chunkFrames = 0;
                }
                chunkPos = 0;

                if (chunkFrames <= 0) {
                    chunkFrames = 0;
                    return false;
                }
            }

            l1 = chunk[2 * chunkPos];
            r1 = chunk[2 * chunkPos + 1];
            chunkPos++;
            framesInLoop++;
            return true;
        }
    }

    /**
     * 16-bit little-endian PCM from one of the decoders, read as stereo frames.
     */
    private static final class PcmSource {
        /**
         * file is the RandomAccessFile under the stream and is closed by close; stream is the
         * decoder that reads through it.
         */
        final RandomAccessFile file;
        final InputStream stream;
        final int channels;
        final int rate;
        // Decoded bytes in one pass of the sound
        final long length;
        // IMA4 (CAFStream) data, which is worth caching decoded
        final boolean compressed;
        /**
         * 4096 bytes: CHUNK_FRAMES stereo frames, or the 16 compressed blocks read at most.
         * maxFrames passed to read must therefore not exceed CHUNK_FRAMES.
         */
        private final byte[] bytes = new byte[CHUNK_FRAMES * 4];

        PcmSource(RandomAccessFile file, InputStream stream, int channels, int rate, long length, boolean compressed) throws IOException {
            // Rejects sources the read path cannot turn into stereo frames.
            if (channels < 1 || channels > 2 || rate <= 0) {
                throw new IOException("Unsupported audio: " + channels + " channels at " + rate + " Hz");
            }
            this.file = file;
            this.stream = stream;
            this.channels = channels;
            this.rate = rate;
            this.length = length;
            this.compressed = compressed;
        }

        double getDuration() {
            // Example: 1,764,000 bytes of stereo at 44100 Hz last 1,764,000 / 4 / 44100 = 10 s.
            return length > 0 ? length / (double) (channels * 2) / rate : 0;
        }

        /**
         * Goes back to the first sample, as AudioThread.setInput does for its stream.
         */
        void reset() throws IOException {
            stream.reset();
        }

        void close() {
            try {
                // Only the file is closed; the decoder stream reads through it.
                file.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to close sound file: " + e.getMessage());
            }
        }

        /**
         * Reads up to maxFrames (a multiple of 64) interleaved stereo frames; mono is doubled. 0
         * at the end of the sound.
         */
        int read(short[] dst, int maxFrames) throws IOException {
            if (compressed && channels == 2) {
                // CAFStream decodes IMA4 per channel packet: 64 left samples, then 64 right ones
                int n = readFully(maxFrames / 64 * 256);
                int frames = 0;
                for (int block = 0; block * 256 < n; block++) {
                    int base = block * 256;
                    // A block cut short keeps only the frames whose right sample is present. 200
                    // bytes give (200 - 128) / 2 = 36 frames; 128 bytes or fewer give none.
                    int count = n - base >= 256 ? 64 : Math.max(0, n - base - 128) / 2;
                    for (int i = 0; i < count; i++) {
                        dst[2 * frames] = sample(base + 2 * i);
                        dst[2 * frames + 1] = sample(base + 128 + 2 * i);
                        frames++;
                    }
                }
                return frames;
            }

            int frameBytes = channels * 2;
            // A partial frame at the end is dropped by the integer division.
            int frames = readFully(maxFrames * frameBytes) / frameBytes;
            for (int i = 0; i < frames; i++) {
                if (channels == 1) {
                    dst[2 * i] = dst[2 * i + 1] = sample(2 * i);
                } else {
                    dst[2 * i] = sample(4 * i);
                    dst[2 * i + 1] = sample(4 * i + 2);
                }
            }
            return frames;
        }

        private short sample(int at) {
            // The low byte is masked; the high byte keeps its sign, which makes the result signed.
            return (short) ((bytes[at] & 0xFF) | (bytes[at + 1] << 8));
        }

        /**
         * Loops because a stream may return fewer bytes than asked. It stops at the end or on a
         * read of 0.
         */
        private int readFully(int count) throws IOException {
            int pos = 0;
            while (pos < count) {
                int read = stream.read(bytes, pos, count - pos);
                if (read <= 0) {
                    break;
                }
                pos += read;
            }
            return pos;
        }
    }

    /**
     * The bytes [base, base + length) of a file as a stream of their own. reset() goes back to the
     * window's start and skip() moves forward, as the decoders expect.
     */
    private static final class FileWindowStream extends InputStream {
        private final RandomAccessFile file;
        private final long base;
        private final long length;
        /**
         * Offset from base, 0 to length.
         */
        private long position = 0;

        /**
         * Holds file bytes starting at window offset bufferStart; -1 marks the buffer empty.
         */
        private final byte[] buffer = new byte[8192];
        private long bufferStart = -1;
        private int bufferLength = 0;

        FileWindowStream(RandomAccessFile file, long base, long length) {
            this.file = file;
            this.base = base;
            this.length = length;
        }

        /**
         * Used by openWave to find the data chunk's offset inside the window.
         */
        long position() {
            return position;
        }

        @Override
        public int read() throws IOException {
            // Returns -1 at the end of the window.
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? (one[0] & 0xFF) : -1;
        }

        /**
         * Reads all len bytes unless the window ends first, since the decoders take a short read
         * for a broken file.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len <= 0) {
                return 0;
            }

            int total = 0;
            while (total < len && position < length) {
                // Refills when the position lies outside the buffer, as after a reset or a skip
                // past it.
                if (bufferStart < 0 || position < bufferStart || position >= bufferStart + bufferLength) {
                    int want = (int) Math.min(buffer.length, length - position);
                    // Seeks on every refill, since the position is tracked here rather than in the
                    // file pointer.
                    file.seek(base + position);
                    bufferStart = position;
                    bufferLength = 0;
                    while (bufferLength < want) {
                        int read = file.read(buffer, bufferLength, want - bufferLength);
                        if (read < 0) {
                            break;
                        }
                        bufferLength += read;
                    }
                    // The file gave nothing, as when it is shorter than the window, so reading
                    // stops.
                    if (bufferLength == 0) {
                        bufferStart = -1;
                        break;
                    }
                }

                int at = (int) (position - bufferStart);
                int count = Math.min(len - total, bufferLength - at);
                System.arraycopy(buffer, at, b, off + total, count);
                position += count;
                total += count;
            }

            // -1 only when not a single byte was read.
            return total > 0 ? total : -1;
        }

        @Override
        public long skip(long n) {
            // Clamped to the window: never negative and never past its end. Example: length 100,
            // position 90, skip 20 moves 10.
            long moved = Math.max(0, Math.min(n, length - position));
            position += moved;
            return moved;
        }

        @Override
        public void reset() {
            // Always goes back to the window's start; there is no mark.
            position = 0;
        }

        @Override
        public int available() {
            // Bytes left in the window, capped at the int range.
            return (int) Math.min(Integer.MAX_VALUE, length - position);
        }
    }

    /* Opening sounds */

    private static PcmSource openSource(String path, int soundIndex, long offset, long length) throws Exception {
        File file = new File(path);

        File cacheFile = null;
        boolean caching;
        // Reads the flag under LOCK, then opens the file without holding it.
        synchronized (LOCK) {
            caching = sDecodeCaching;
        }
        if (caching) {
            cacheFile = cacheFileFor(file, soundIndex, offset, length);
            // An existing cache file is opened directly and the decode is skipped.
            if (cacheFile != null && cacheFile.exists()) {
                return openCached(cacheFile);
            }
        }

        PcmSource source = decodeSource(file, soundIndex, offset, length);
        // Only compressed sources are cached. Once written, the decoded source is closed and a
        // reader over the cache file is returned instead.
        if (cacheFile != null && source.compressed && writeCache(source, cacheFile)) {
            source.close();
            return openCached(cacheFile);
        }
        return source;
    }

    /**
     * Opens the sound by its type, as SoundInfoUtils.createAudioThread does: CAF (IMA4), RIFF
     * WAVE (16-bit PCM) or the app's .wnd container (PCM or IMA4).
     */
    private static PcmSource decodeSource(File file, int soundIndex, long offset, long length) throws Exception {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            if (length <= 0) {
                // A length of 0 or less takes the rest of the file after offset.
                length = raf.length() - offset;
            }
            FileWindowStream window = new FileWindowStream(raf, offset, length);

            int type = SoundInfoUtils.getAudioType(window);
            // The type check consumed bytes, so the window goes back to its start.
            window.reset();

            PcmSource source;
            if (type == 0) {
                CAFStream caf = new CAFStream(window);
                // available() of the CAF decoder serves as the decoded length.
                source = new PcmSource(raf, caf, caf.Channels, caf.SamplesPerSec, caf.available(), true);
            } else if (type == 1) {
                source = openWave(raf, window);
            } else if (type == 2) {
                // soundIndex picks the sound header. Its offset and data size locate the sound
                // inside the window.
                WhiteNoiseData data = new WhiteNoiseData(UtilsJNI.getNativeContext(), window);
                WhiteNoiseData.WNDSoundHeader sound = data.getSound(soundIndex);
                if (sound.format == WhiteNoiseData.WND_FORMAT_CAF) {
                    source = new PcmSource(raf, new CAFStream(sound, window), sound.channels, sound.rate, sound.soundSize, true);
                } else if (sound.format == WhiteNoiseData.WND_FORMAT_PCM) {
                    source = new PcmSource(raf, new PartialStream(window, sound.offset, sound.dataSize), sound.channels, sound.rate, sound.dataSize, false);
                } else {
                    throw new IOException("Unknown wnd sound format: " + sound.format);
                }
            } else {
                throw new IOException("Unknown audio type");
            }

            // Rewound so playback starts at the first sample.
            source.reset();
            return source;
        } catch (Exception e) {
            // Closed on any failure, so the caller never receives a half-opened file.
            raf.close();
            throw e;
        }
    }

    /**
     * Finds the fmt and data chunks of a RIFF WAVE file holding 16-bit PCM.
     */
    private static PcmSource openWave(RandomAccessFile raf, FileWindowStream window) throws IOException {
        // Reused for the RIFF header, each chunk header and the fmt body, 16 bytes at most.
        byte[] header = new byte[16];
        if (readBytes(window, header, 12) != 12 || !new String(header, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new IOException("Not a WAVE file");
        }

        int format = 0;
        int channels = 0;
        int rate = 0;
        int bits = 0;
        // Each chunk starts with a 4-byte id and a 4-byte little-endian size, read as unsigned.
        while (readBytes(window, header, 8) == 8) {
            String id = new String(header, 0, 4, "US-ASCII");
            long size = littleEndian(header, 4) & 0xFFFFFFFFL;

            if (id.equals("fmt ")) {
                if (size < 16 || readBytes(window, header, 16) != 16) {
                    throw new IOException("Invalid fmt chunk");
                }
                format = littleEndian16(header, 0);
                channels = littleEndian16(header, 2);
                rate = littleEndian(header, 4);
                // Bytes 8 to 13 of the fmt body are not used here.
                bits = littleEndian16(header, 14);
                // Skips the rest of the chunk plus its pad byte. A size of 18 skips 2, and a size
                // of 17 skips 1 plus 1.
                window.skip(size - 16 + (size & 1));
            } else if (id.equals("data")) {
                // 1 is PCM, 0xFFFE the extensible form of it
                if ((format != 1 && format != 0xFFFE) || bits != 16) {
                    throw new IOException("Only 16-bit PCM WAVE is supported");
                }
                // The offset counts from the window's start.
                int dataOffset = (int) window.position();
                // The size is clipped to what is left in the window, so an oversized size field
                // cannot read past it.
                int dataSize = (int) Math.min(size, window.available());
                return new PcmSource(raf, new PartialStream(window, dataOffset, dataSize), channels, rate, dataSize, false);
            } else {
                // Unknown chunks are skipped with their pad byte.
                window.skip(size + (size & 1));
            }
        }

        throw new IOException("No data chunk");
    }

    private static int readBytes(InputStream stream, byte[] b, int count) throws IOException {
        int pos = 0;
        while (pos < count) {
            int read = stream.read(b, pos, count - pos);
            if (read <= 0) {
                break;
            }
            pos += read;
        }
        return pos;
    }

    private static int littleEndian16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /**
     * May come out negative; callers that need an unsigned size mask it.
     */
    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /* Decode cache */

    private static File cacheFileFor(File file, int soundIndex, long offset, long length) {
        String cachePath = UtilsJNI.getGlobalCachePath();
        // Without a cache path, openSource does no caching.
        if (cachePath == null || cachePath.length() == 0) {
            return null;
        }

        // The key holds the file's size and modification time as well, so a changed file gets a
        // new name. The name is 32 hex digits plus .pcm under the decoded directory.
        String key = file.getAbsolutePath() + "|" + soundIndex + "|" + offset + "|" + length + "|" + file.length() + "|" + file.lastModified();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(new File(cachePath, "decoded"), name + ".pcm");
        } catch (Exception e) {
            Log.e(TAG, "Failed to name decode cache file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the decoded sound (an 8-byte header of rate and channels, then the PCM) when the
     * cache's free space allows.
     */
    private static boolean writeCache(PcmSource source, File cacheFile) {
        // Header plus decoded length, used as the size estimate for the space check.
        long size = 8 + source.length;
        synchronized (LOCK) {
            if (sCacheBytesWritten + size > UtilsJNI.getGlobalCacheFreeSpace()) {
                Log.w(TAG, "Not enough cache space to keep decoded sound.");
                return false;
            }
        }

        File dir = cacheFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }

        // Written to a temporary file and then renamed, so exists() never finds a half-written
        // cache file.
        File temp = new File(dir, cacheFile.getName() + ".tmp");
        try {
            short[] frames = new short[CHUNK_FRAMES * 2];
            byte[] out = new byte[CHUNK_FRAMES * 4];
            OutputStream stream = new BufferedOutputStream(new FileOutputStream(temp));
            try {
                byte[] header = new byte[8];
                // Rate then channels, little-endian, to match the reverseBytes calls in
                // openCached.
                for (int i = 0; i < 4; i++) {
                    header[i] = (byte) (source.rate >> (8 * i));
                    header[4 + i] = (byte) (source.channels >> (8 * i));
                }
                stream.write(header);

                // Rewound so the cache holds the sound from its first sample.
                source.reset();
                int count;
                while ((count = source.read(frames, CHUNK_FRAMES)) > 0) {
                    int n = 0;
                    // read doubles mono samples into both slots, so stepping by 2 keeps only the
                    // left ones and writes the original mono data.
                    for (int i = 0; i < count * 2; i += (source.channels == 1 ? 2 : 1)) {
                        out[n++] = (byte) frames[i];
                        out[n++] = (byte) (frames[i] >> 8);
                    }
                    stream.write(out, 0, n);
                }
            } finally {
                stream.close();
            }

            // If the rename fails the temporary file is removed and openSource keeps the decoded
            // source.
            if (!temp.renameTo(cacheFile)) {
                temp.delete();
                return false;
            }

            synchronized (LOCK) {
                // The real file length is added, not the estimate.
                sCacheBytesWritten += cacheFile.length();
            }
            Log.d(TAG, "Cached decoded sound: " + cacheFile.getName());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to cache decoded sound: " + e.getMessage());
            temp.delete();
            return false;
        }
    }

    private static PcmSource openCached(File cacheFile) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(cacheFile, "r");
        try {
            // RandomAccessFile reads big-endian, so the bytes are reversed to read the
            // little-endian header.
            int rate = Integer.reverseBytes(raf.readInt());
            int channels = Integer.reverseBytes(raf.readInt());
            long length = raf.length() - 8;
            // Marked as not compressed, so a cached sound is never cached again. The window starts
            // after the 8-byte header.
            PcmSource source = new PcmSource(raf, new FileWindowStream(raf, 8, length), channels, rate, length, false);
            source.reset();
            return source;
        } catch (IOException e) {
            raf.close();
            throw e;
        }
    }
}
