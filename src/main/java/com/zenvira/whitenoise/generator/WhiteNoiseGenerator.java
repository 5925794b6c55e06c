/*
 * Turns a GeneratorState config (noise, binaural beat or tone) into a sound file on disk,
 * describes it as a SoundInfo, plays it through the shared WhiteNoiseEngine and maps values to
 * display colors. generate() sets busy, calls onStarted on the caller's thread and starts a worker
 * thread. The worker runs generateSound under a lock: it clamps the config, writes a temporary
 * file through GeneratorNative, moves it to its final path and may render an image. The config is
 * then posted to a main-looper handler, which calls onFinished. Fading uses a Timer that is
 * identified by fadeTimer. The color queries rebuild the shared colors/thresholds lists before
 * each lookup.
 */
package com.zenvira.whitenoise.generator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvira.library.Log;
import com.zenvira.library.Profiler;
import com.zenvira.library.utils.ColorUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.ResourceIds;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.generator.GeneratorState;

public class WhiteNoiseGenerator {

    private final Context appContext;
    private final Resources resources;
    private static WhiteNoiseGenerator instance = null;
    /**
     * Holds GeneratorListener objects in the order they were added. Null is refused on add, but
     * the same listener may appear twice and is then notified twice.
     */
    private final ArrayList listeners;
    /**
     * Set by generate on the calling thread and cleared by generateSound just before each
     * postResult, so a request made while one is running is dropped.
     */
    private volatile boolean busy = false;
    /**
     * Six Bundles built once by initBeatBands, in ascending frequency order; findBeatBand and the
     * beat color scale both rely on that order.
     */
    private final ArrayList beatBands;
    /**
     * Parallel to thresholds: colors.get(i) applies from thresholds.get(i) upward. Both lists are
     * cleared and refilled by loadColorScale on every color query.
     */
    private final ArrayList<Integer> colors;
    private final ArrayList<Float> thresholds;
    /**
     * Serializes generateSound bodies, since every run writes the same temporary file name inside
     * its base path.
     */
    private final Object lock = new Object();
    /**
     * The timer of the fade that is currently active; a running fade task compares itself against
     * this field to tell whether it has been superseded.
     */
    private Timer fadeTimer;
    private long fadeStartTime;
    /**
     * Chooses how playSound hands the scene to the engine; changed only by setScenePlayback.
     */
    private boolean scenePlayback = false;
    /**
     * Stored by loadColorScale and read by colorForValue; both public color methods pass true.
     */
    private boolean interpolate;

    // Config types: 0 = noise, 1 = binaural beat, 2 = tone.
    private void clampConfig(GeneratorState config) {
        // A null config is left alone; types other than 0, 1 and 2 also pass through unchanged and
        // later fail in generateSound.
        if(config == null) {
            return;
        }

        // Alpha is limited to -6..6, the same span as the noise color thresholds in
        // loadColorScale; for example 8.5 becomes 6.0 and -7 becomes -6.0.
        if(config.getType() == 0) {
            if(config.getAlpha() > 6.0f) {
                config.setAlpha(6.0f);
            } else if(config.getAlpha() < -6.0f) {
                config.setAlpha(-6.0f);
            }

            // lowCut and highCut are the low and high ends of the noise band, each limited to
            // 20..22000 Hz. They are clamped independently, and their order is not checked here.
            if(config.getLowCut() > 22000) {
                config.setLowCut(22000);
            } else if(config.getLowCut() < 20) {
                config.setLowCut(20);
            }

            if(config.getHighCut() > 22000) {
                config.setHighCut(22000);
            } else if(config.getHighCut() < 20) {
                config.setHighCut(20);
            }
        } else if(config.getType() == 1) {
            // For binaural beats, frequency is the carrier. The 1..50 beat range
            // matches the span covered by the beat bands.
            if(config.getFrequency() > 1500) {
                config.setFrequency(1500);
            } else if (config.getFrequency() < 20) {
                config.setFrequency(20);
            }

            if(config.getBeat() > 50) {
                config.setBeat(50);
            } else if(config.getBeat() < 1) {
                config.setBeat(1);
            }
        } else if(config.getType() == 2) {
            // A tone frequency is limited to 20..22000 Hz, so a request of 25000 is stored as
            // 22000.
            if(config.getFrequency() > 22000) {
                config.setFrequency(22000);
            } else if(config.getFrequency() < 20) {
                config.setFrequency(20);
            }
        }
    }

    // Notifies listeners, in order, that generation has started.
    private void notifyStarted(GeneratorState config) {

       // The size is re-read on every pass, so a listener added during a callback is also notified
       // in this round; null entries are skipped.
       for(int index = 0; index < listeners.size(); index++) {
           GeneratorListener listener = (GeneratorListener)listeners.get(index);
           if(listener != null) {
               listener.onStarted(this, config);
           }
       }

    }

    // Notifies listeners, in order, with the config holding the generator's result.
    private void notifyFinished(GeneratorState state) {
        for(int index = 0; index < listeners.size(); index++) {
            GeneratorListener listener = (GeneratorListener)listeners.get(index);
            if(listener != null) {
                listener.onFinished(this, state);
            }
        }
    }

    /**
     * Wraps the state as msg.obj so that the handler built in generate can cast it back and call
     * notifyFinished. A null handler or state drops the result, and listeners then get no
     * onFinished.
     */
    private void postResult(Handler h, GeneratorState state) {
        if(h == null || state == null) {
            return;
        }

        Message m = h.obtainMessage();
        m.obj = state;
        h.sendMessage(m);
    }


    /**
     * onStarted runs on the thread that called generate; onFinished runs on the main looper with
     * the same config object, now carrying its result code and, on success, the scene.
     */
    public interface GeneratorListener {
        void onStarted(WhiteNoiseGenerator generator, GeneratorState config);
        void onFinished(WhiteNoiseGenerator generator, GeneratorState config);
    }


    public void playSound(GeneratorState config) {
        // Cancels any running fade and restores the fade factor to 1.0, so that a pending fade-out
        // cannot silence or stop the new sound.
        stopFade();

        // Only builds metadata from the config; no audio is generated here. The result is null
        // only for a null config.
        SoundInfo si = createSoundInfo(config);
        if(si != null) {
            SoundScene scene = new SoundScene(si);
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(appContext);

            // In scene-playback mode the engine's current play item is emptied, given this single
            // scene and played; otherwise the scene goes straight to playSoundScene.
            if(scenePlayback) {
                ScenePlay play = engine.getPlayItem();
                play.group().removeAll();
                play.group().add(scene);
                play.set(scene);
                engine.playSound();
            } else {
                engine.playSoundScene(scene, false);
            }
        }
    }

    /**
     * Null is ignored and duplicates are kept; removeListener removes one matching entry and
     * reports whether it found one.
     */
    public void addListener(GeneratorListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    public boolean removeListener(GeneratorListener listener) {
        if(listener != null) {
            return listeners.remove(listener);
        }

        return false;
    }


    /**
     * Starts a fade-out that ticks every 16 ms from now. With maxFade 1.0 and time 0.2, the factor
     * is 0.5 after 100 ms and 0 after 200 ms, which stops the sound. The method and the task lock
     * the same monitor, so a tick cannot interleave with startFade or stopFade.
     */
    private synchronized void startFade(float time) {
        stopFade();
        final WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(appContext);
        final float duration = time;
        final float maxFade = engine.getMaxFadeFactor();
        final Timer timer = new Timer();
        final long startTime = System.currentTimeMillis();
        fadeTimer = timer;
        fadeStartTime = startTime;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
              synchronized (WhiteNoiseGenerator.this) {
                // A newer startFade or a stopFade has replaced fadeTimer, so this stale task
                // cancels itself without touching the engine.
                if(fadeTimer != timer) {
                    cancel();
                    return;
                }
                long current = System.currentTimeMillis();
                float diff = (float)(current - startTime) / 1000.0f;
                // The elapsed seconds divided by the duration are subtracted from the engine's
                // maximum factor, and the result is clamped to 0..1 below.
                float factor = maxFade - (diff / duration);

                if(factor < 0.0f) {
                    factor = 0.0f;
                } else if(factor > 1.0f) {
                    factor = 1.0f;
                }

                engine.setFadeFactor(factor);

                // At zero the sound is stopped first; stopFade then cancels this timer from inside
                // its own task and puts the fade factor back to 1.0 for later playback.
                if(factor <= 0.0f) {
                    engine.stopSound();
                    stopFade();
                }
              }
            }
        }, 0, 16);
    }


    /**
     * Always resets the engine's fade factor to 1.0, even when no fade is running, so calling it
     * is also how playSound undoes a partial fade.
     */
    private synchronized void stopFade() {
        if(fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
        }

        fadeStartTime = 0;
        WhiteNoiseEngine.sharedInstance(appContext).setFadeFactor(1.0f);
    }

    /**
     * Only stops playback and does nothing when nothing is playing. With fade set, the sound ramps
     * down over 0.2 seconds instead of stopping at once.
     */
    public void togglePlayback(boolean fade) {
        if(isPlaying()) {
            if (fade) {
                startFade(0.2f);
            } else {
                WhiteNoiseEngine.sharedInstance(appContext).stopSound();
            }
        }
    }


    public boolean isPlaying() {
        return WhiteNoiseEngine.sharedInstance(appContext).isPlaying();
    }



    public void generate(GeneratorState config) {
        // A null config returns at once, without any listener callback.
        if(config == null) {
            return;
        }

        if(busy) {
            Log.d("WhiteNoiseGenerator", "Ignoring generate request, already busy.");
            return;
        }

        // From here busy stays true until the worker thread clears it on one of its exit paths.
        busy = true;

        // Notify listeners that generation has started.
        notifyStarted(config);

        // Results posted to this handler are passed on to the listeners on the handler's thread.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                GeneratorState state = (GeneratorState) msg.obj;
                notifyFinished(state);
                return true;
            }
        });

        // Run the generation work on a background thread.
        new Thread(() -> generateSound(config, handler)).start();
    }

    /**
     * Result codes are carried in result: -1 means failure and 0 means success, with the new
     * scene set on the config.
     */
    private void generateSound(GeneratorState config, Handler h) {

        // Holding the lock for the whole run keeps two workers from writing the shared temporary
        // file at the same time.
        synchronized (lock) {

            // Clamping happens in place, so listeners get back the adjusted values, not the ones
            // they requested.
            clampConfig(config);

            // The config's basePath and fileName member variables will hold the disk path and filename to use.

            String path = config.getBasePath();

            // Make sure a path was given and that it ends with the directory separator.
            if (path == null || path.length() == 0) {
                // Each failure path clears busy before posting, so the handler sees result -1 and
                // a new generate call is accepted.
                Log.e("WhiteNoiseGenerator", "Invalid file path provided in GeneratorConfig.");
                busy = false;
                config.setResult(-1);
                postResult(h, config);
                return;
            }

            // Ensures a trailing separator. For example, basePath "/a/b" and fileName "rain" give
            // "/a/b/rain.wnd".
            if (path.charAt(path.length() - 1) != File.separatorChar) {
                path = path + File.separatorChar;
            }

            // The final file name comes from info.filename, which is the fileName when one is
            // given.
            SoundInfo info = createSoundInfo(config);

            String filename = config.getFileName();
            if (filename != null && filename.length() > 0) {
                info.setData("filename", filename);
            }

            String soundFile = path + info.filename + ".wnd";
            // Output goes first to this fixed temporary name and is moved to soundFile only after
            // success, so a failed run does not leave a partial file at the final path.
            String tempName = ".generator_working.wnd";
            String tempPath = path + tempName;

            Profiler prof = new Profiler();
            prof.start("Generate Sound");
            boolean genSuccess;
            if (config.getType() == 0) {
                float linear = config.getAlpha();
                int rangeFrom = config.getLowCut();
                int rangeTo = config.getHighCut();
                // The float alpha is cast to int, which truncates toward zero: 2.7 becomes 2 and
                // -2.7 becomes -2.
                genSuccess = GeneratorNative.generateNoise(tempPath, config.isPreview(), (int) linear, rangeFrom, rangeTo);
            } else if (config.getType() == 2) {
                float tone = config.getFrequency();
                boolean loop = config.isPreview();
                // A plain tone passes the same frequency for both channels.
                genSuccess = GeneratorNative.generateTone(tempPath, 2.0, tone, tone);
            } else if (config.getType() == 1) {
                float midBin = config.getBeat();
                float carrierHz = config.getFrequency();
                // The two channels sit half a beat either side of the carrier, so their difference
                // equals the beat: carrier 200 and beat 10 give 195 and 205.
                float lowBin = (carrierHz - midBin * 0.5f);
                float highBin = (carrierHz + midBin * 0.5f);
                boolean loop = config.isPreview();
                genSuccess = GeneratorNative.generateTone(tempPath, 2.0, lowBin, highBin);
            } else {
                Log.e("WhiteNoiseGenerator", "Unknown type in WhiteNoiseGenerator Config: " + config.getType());
                genSuccess = false;
            }

            prof.stop();

            // Move the working file to its final path and report the result.
            if (genSuccess) {
                Log.d("WhiteNoiseGenerator", "Successfully generated sound.");
                // If the move fails, result -1 is reported and no scene is set on the config.
                boolean moved = Utils.fileMove(tempPath, soundFile);
                if (!moved) {
                    Log.e("WhiteNoiseGenerator", "Failed to move completed file to final path.");
                    busy = false;
                    config.setResult(-1);
                    postResult(h, config);
                    return;
                }

                // Indicate SUCCESS!
                config.setResult(0);

                // Return success
                SoundScene scene = new SoundScene(info);
                config.setScene(scene);

                // An image is produced only when isPreview is false and a label is given. It is
                // built from the scene just set on the config.
                if(!config.isPreview()) {

                    String imageText = config.getLabel();
                    if (imageText != null && imageText.length() > 0) {
                        prof.start("Generate Image");
                        boolean success = generateImage(config);
                        Log.d("WhiteNoiseGenerator", "Sound Image generation result: " + success);
                        prof.stop();
                    } else {
                        Log.e("WhiteNoiseGenerator", "Config requests an image to be generated, but no valid image name was provided.");
                    }
                }

                // The success path also clears busy before posting, like the failure paths.
                busy = false;
                postResult(h, config);
                return;
            } else {
                // Indicate failure in the result and post it back to the handler.
                busy = false;
                config.setResult(-1);
                postResult(h, config);
                return;
            }
        } // synchronized lock
    }


    /**
     * Reads back the scene that generateSound has just set on the config and renders the label
     * with the config's color filter, using the scene's filename. It returns true only when
     * SoundInfoUtils returns a non-null image.
     */
    private boolean generateImage(GeneratorState config) {
        boolean success = false;
        if(config == null) {
            return false;
        }

        WNSoundsData data = config.getScene();
        if(data == null) {
            return false;
        }

        String imageText = config.getLabel();
        ColorFilter cf = config.getColorFilter();
        if(SoundInfoUtils.generateImageFromImage(appContext, data.filename, imageText, cf) != null) {
            success = true;
        }

        return success;
    }


    /**
     * Fills the name, description and typed data keys for the three known types. For any other
     * type only the file name is set, and the other fields keep what createNewSoundInfo gave them.
     */
    private SoundInfo createSoundInfo(GeneratorState config) {
        if(config == null) {
            return null;
        }

        SoundInfo info = SoundInfoUtils.createNewSoundInfo(appContext, "generator");
        String title = null;
        String description = null;

        String filename = config.getFileName();
        if (filename != null && filename.length() > 0) {
            info.filename = filename;
            info.setData("filename", filename);
        }

        if(config.getType() == 0) {
            float linear = config.getAlpha();
            int rangeFrom = config.getLowCut();
            int rangeTo = config.getHighCut();
            String colorStr = ColorUtils.getNoiseColorString(resources, linear);

            title = String.format(resources.getString(ResourceIds.string.generator_noise_title_format), colorStr);
            // A noise description joins the color name and the band, for example a color name
            // followed by 100-8000 Hz.
            description = colorStr + " " + rangeFrom + "-" + rangeTo + " Hz";

            info.name = title;
            info.description = description;

            info.setData("label", title);
            info.setData("description", description);
            info.setData("generatorType", config.getTypeName());
            info.setData("generatorRawColor", config.getRawColor());
            info.setData("generatorColor", colorStr);
            info.setData("generatorLowPass", rangeFrom);
            info.setData("generatorHighPass", rangeTo);

        } else if(config.getType() == 1) {
            int deltaHertz = config.getBeat();
            int baseHertz = config.getFrequency();
            // A beat outside 1..50 matches no band and gives empty strings; playSound does not
            // clamp, so it can reach here unclamped.
            String band = getBeatTitle(deltaHertz);
            String txt = getBeatDescription(deltaHertz);

            title = String.format(resources.getString(ResourceIds.string.generator_title_beat_format), band);
            description =  txt;

            info.name = title;
            info.description = description;

            info.setData("label", title);
            info.setData("description", description);
            info.setData("generatorType", config.getTypeName());
            info.setData("generatorTone", baseHertz);
            info.setData("generatorBeat", deltaHertz);

        } else if(config.getType() == 2) {
            int hertz = config.getFrequency();
            title = String.format(resources.getString(ResourceIds.string.generator_title_tone_format), hertz);
            description = String.format(resources.getString(ResourceIds.string.generator_tone_tip),hertz);

            info.name = title;
            info.description = description;
            info.setData("label", title);
            info.setData("description", description);
            info.setData("generatorType", config.getTypeName());
            info.setData("generatorTone", hertz);

        }

        return info;
    }


    /**
     * The six ranges 1-3, 4-7, 8-10, 11-13, 14-29 and 30-50 cover every integer from 1 to 50
     * without gaps or overlap. "color" feeds the sound scale and "uicolor" feeds the UI scale in
     * loadColorScale.
     */
    private void initBeatBands() {

        Bundle g1 = new Bundle();
        g1.putString("char", "▌");
        g1.putString("title", resources.getString(ResourceIds.string.generator_beat_delta_short_title));
        g1.putString("description", resources.getString(ResourceIds.string.generator_beat_delta_tip));
        g1.putInt("color", ColorUtils.getRedBinauralColor());
        g1.putInt("uicolor", ColorUtils.getRedSoundColor());
        g1.putInt("minfrequency", 1);
        g1.putInt("maxfrequency", 3);
        beatBands.add(g1);

        Bundle g2 = new Bundle();
        g2.putString("char", "▌");
        g2.putString("title", resources.getString(ResourceIds.string.generator_beat_theta_short_title));
        g2.putString("description", resources.getString(ResourceIds.string.generator_beat_theta_tip));
        g2.putInt("color", ColorUtils.getOrangeBinauralColor());
        g2.putInt("uicolor", ColorUtils.getOrangeSoundColor());
        g2.putInt("minfrequency", 4);
        g2.putInt("maxfrequency", 7);
        beatBands.add(g2);

        Bundle g3 = new Bundle();
        g3.putString("char", "▌");
        g3.putString("title", resources.getString(ResourceIds.string.generator_beat_mu_short_title));
        g3.putString("description", resources.getString(ResourceIds.string.generator_beat_mu_tip));
        g3.putInt("color", ColorUtils.getYellowBinauralColor());
        g3.putInt("uicolor", ColorUtils.getYellowSoundColor());
        g3.putInt("minfrequency", 8);
        g3.putInt("maxfrequency", 10);
        beatBands.add(g3);

        Bundle g4 = new Bundle();
        g4.putString("char", "▌");
        g4.putString("title", resources.getString(ResourceIds.string.generator_beat_alpha_short_title));
        g4.putString("description", resources.getString(ResourceIds.string.generator_beat_alpha_tip));
        g4.putInt("color", ColorUtils.getGreenBinauralColor());
        g4.putInt("uicolor", ColorUtils.getGreenSoundColor());
        g4.putInt("minfrequency", 11);
        g4.putInt("maxfrequency", 13);
        beatBands.add(g4);

        Bundle g5 = new Bundle();
        g5.putString("char", "▌");
        g5.putString("title", resources.getString(ResourceIds.string.generator_beat_beta_short_title));
        g5.putString("description", resources.getString(ResourceIds.string.generator_beat_beta_tip));
        g5.putInt("color", ColorUtils.getBlueBinauralColor());
        g5.putInt("uicolor", ColorUtils.getBlueSoundColor());
        g5.putInt("minfrequency", 14);
        g5.putInt("maxfrequency", 29);
        beatBands.add(g5);

        Bundle g6 = new Bundle();
        g6.putString("char", "▌");
        g6.putString("title", resources.getString(ResourceIds.string.generator_beat_gamma_short_title));
        g6.putString("description", resources.getString(ResourceIds.string.generator_beat_gamma_tip));
        g6.putInt("color", ColorUtils.getVioletBinauralColor());
        g6.putInt("uicolor", ColorUtils.getPinkSoundColor());
        g6.putInt("minfrequency", 30);
        g6.putInt("maxfrequency", 50);
        beatBands.add(g6);
    }

    private WhiteNoiseGenerator(Context context) {
        // The application context is kept for engine and SoundInfo calls, while resources come
        // from the context that was passed in.
        this.appContext = context.getApplicationContext();
        this.resources = context.getResources();
        this.listeners = new ArrayList();
        this.beatBands = new ArrayList();
        this.colors = new ArrayList<>();
        this.thresholds = new ArrayList<>();
        this.interpolate = false;
        initBeatBands();
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored.
     */
    public static WhiteNoiseGenerator getInstance(Context context) {
        synchronized (WhiteNoiseGenerator.class) {
            if(instance == null) {
                instance = new WhiteNoiseGenerator(context);
            }

            return instance;
        }
    }

    public Bundle getBeatBand(int idx) {
        // An index outside 0..count-1 returns null rather than throwing.
        if(idx < 0 || idx >= beatBands.size()) {
            return null;
        }
        return (Bundle)beatBands.get(idx);
    }

    public int getBeatBandCount() {
        return beatBands.size();
    }

    /**
     * Bounds are inclusive and the first matching band wins; for example 12 Hz returns the fourth
     * band (11..13), and values outside 1..50 return null.
     */
    public Bundle findBeatBand(int hz) {
        for(int i = 0; i < beatBands.size(); i++) {
            Bundle g = (Bundle)beatBands.get(i);
            int max = g.getInt("maxfrequency");
            int min = g.getInt("minfrequency");
            if(hz <= max && hz >= min) {
                return g;
            }
        }
        return null;
    }

    /**
     * An unmatched frequency gives an empty string rather than null, so it can be used directly as
     * description text.
     */
    public String getBeatDescription(int hz) {
        Bundle g = findBeatBand(hz);
        if(g == null) {
            return "";
        }

        return g.getString("description");
    }

    public String getBeatTitle(int hz) {
        Bundle g = findBeatBand(hz);
        if(g == null) {
            return "";
        }
        return g.getString("title");
    }


    /**
     * Rebuilds both lists for the requested type. Type 2 uses fractions 0 to 0.8, type 1 uses each
     * band's minimum frequency (1, 4, 8, 11, 14, 30), and any other type uses noise alpha -6 to 6
     * in steps of 3.
     */
    private void loadColorScale(int type, boolean forUi, boolean interpolate) {
        colors.clear();
        thresholds.clear();

        this.interpolate = interpolate;

        if(type == 2) {

            // red to purple
            colors.add(ColorUtils.getRedSoundColor());
            thresholds.add(0.0f);

            colors.add(ColorUtils.getOrangeSoundColor());
            thresholds.add(0.15f);

            colors.add(ColorUtils.getYellowSoundColor());
            thresholds.add(0.30f);

            colors.add(ColorUtils.getGreenSoundColor());
            thresholds.add(0.45f);

            colors.add(ColorUtils.getBlueSoundColor());
            thresholds.add(0.60f);

            colors.add(ColorUtils.getVioletSoundColor());
            thresholds.add(0.80f);

        } else if(type == 1) {

            // beat gradients
            for(int i = 0; i < beatBands.size(); i++) {
                Bundle g = (Bundle)beatBands.get(i);
                float min = (float)g.getInt("minfrequency");
                int color = g.getInt(forUi ? "uicolor" : "color");
                colors.add(color);
                thresholds.add(min);
            }

        } else {

            colors.add(ColorUtils.getBrownSoundColor());
            thresholds.add(-6.0f);

            colors.add(ColorUtils.getPinkSoundColor());
            thresholds.add(-3.0f);

            colors.add(ColorUtils.getWhiteSoundColor());
            thresholds.add(0.0f);

            colors.add(ColorUtils.getBlueSoundColor());
            thresholds.add(3.0f);

            colors.add(ColorUtils.getVioletSoundColor());
            thresholds.add(6.0f);
        }

        // The two lists must stay the same length, because colorForValue reads both of them with
        // one index; a mismatch throws IllegalArgumentException.
        if(thresholds.size() != colors.size()) {
            String str = String.format(Locale.US, "Number of color values (%d) does not match number of color ranges (%d).", colors.size(), thresholds.size());
            throw new IllegalArgumentException(str);
        }

    }

    private int colorForValue(float value) {

        // Values at or beyond the end thresholds take the end colors. Otherwise the code blends
        // the two colors around the first threshold at or above the value.
        if(interpolate) {
            if(value <= thresholds.get(0)) {
                return (int)colors.get(0);
            }

            if(value >= thresholds.get(thresholds.size() - 1)) {
                return (int)colors.get(colors.size() - 1);
            }

            // Find start
            int indexStart = 0;
            int indexEnd = 0;
            // For noise value 1.5 the first threshold at or above it is 3.0 (index 3), so the
            // blend runs from index 2 (0.0) with factor 1.5 / 3 = 0.5. A value equal to an inner
            // threshold gives factor 1, which is exactly that threshold's color.
            for(int i=0; i < thresholds.size(); i++) {
                if(thresholds.get(i) >= value) {
                    indexStart = Math.max(0, i-1);
                    indexEnd = i;
                    break;
                }
            }

            float thresholdStart = thresholds.get(indexStart);
            float thresholdEnd = thresholds.get(indexEnd);
            float v = value - thresholdStart;
            float max = thresholdEnd - thresholdStart;
            float factor = v / max;

            int[] startColor = ColorUtils.getColorValues((int)colors.get(indexStart));
            int[] endColor = ColorUtils.getColorValues((int)colors.get(indexEnd));

            float cR = (startColor[0] * (1.0f-factor)) + (endColor[0] * factor);
            float cG = (startColor[1] * (1.0f-factor)) + (endColor[1] * factor);
            float cB = (startColor[2] * (1.0f-factor)) + (endColor[2] * factor);

            // Each channel is truncated, not rounded, and the result is rebuilt from red, green
            // and blue alone.
            int r = (int)cR;
            int g = (int)cG;
            int b = (int)cB;

            return ColorUtils.getColor(r,g,b);
        } else {
            // Without interpolation the color of the highest threshold that is not above the value
            // is used; a value below every threshold falls through to the first color.
            for(int i = thresholds.size() - 1; i >= 0; i--) {
                if(thresholds.get(i) <= value) {
                    return (int)colors.get(i);
                }
            }
        }

        return (int)colors.get(0);
    }

    /**
     * Rebuilds the scale on every call with interpolation on. It differs from getUiColor only for
     * beats, where it uses the bands' "color" values instead of "uicolor".
     */
    public int getSoundColor(int type, float value) {
        loadColorScale(type, false, true);
        return colorForValue(value);
    }
    public int getUiColor(int type, float value) {
        loadColorScale(type, true, true);
        return colorForValue(value);
    }


    /**
     * Takes effect on the next playSound call; sounds that are already playing are not affected.
     */
    public void setScenePlayback(boolean mode) {
        this.scenePlayback = mode;
    }
}
