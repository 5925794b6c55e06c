/*
 * Runs one shared engine that plays sound scenes through an AudioEngine, tracks the current group
 * and scene in a ScenePlay, and reacts to timer, alarm and playlist events from an EventScheduler.
 * sharedInstance builds it once. init then walks the numbered runInit chain: upgrade check,
 * bundled and legacy sounds, alarms, timers, upgrade steps and last group, with database callbacks
 * continuing the chain. Playback runs playSound or changeGroup, then playSoundScene, then
 * playIfReady, and stopSound undoes its side effects. eventSchedulerUpdated routes tag-1 events to
 * processTimerEvent and tag-2 events to processPlaylistEvent, and both steer volume through the
 * fade factor. Changes reach the app as local broadcasts such as REFRESH_VIEWS.
 */
package com.zenvira.whitenoise.library;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import com.zenvira.library.BackgroundTask;
import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.AppContext;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.helpers.WakeLockHelper;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.MarketDataHelper;
import com.zenvira.whitenoise.common.MarketDataReader;
import com.zenvira.whitenoise.common.WhiteNoiseDefs;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.compat.SoundParser;
import com.zenvira.whitenoise.common.compat.SoundSceneCompat;
import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.audio.AudioEngine;
import com.zenvira.whitenoise.library.audio.AudioThread;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.WhiteNoiseDBAsync;
import com.zenvira.whitenoise.library.database.model.SceneGroup;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNTimerData;
import com.zenvira.whitenoise.library.events.Event;
import com.zenvira.whitenoise.library.events.EventScheduler;
import com.zenvira.whitenoise.library.events.TimerParser;
import com.zenvira.whitenoise.library.helpers.PicassoHelper;
import com.zenvira.whitenoise.library.stats.StatsEngine;

import com.zenvira.whitenoise.pro.R;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import plist.DataMap;

/**
 * Implements EventSchedulerListener so the scheduler created in the constructor reports state
 * changes and event edits back to this instance; destroy unregisters it again.
 */
public class WhiteNoiseEngine implements EventScheduler.EventSchedulerListener {
    public static final String TAG = "WhiteNoiseEngine";

    /**
     * Static, process-wide switches and limits read directly by the engine rather than through an
     * instance. nativeAudio, monoAudio, initSounds, initAlarms and initTimers are read only during
     * initialization, so they must be set before the first sharedInstance call.
     * enableEngineVolumes, enableBGAudio, useStats and the max limits are read each time they are
     * used.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static class Config {
        /** Maximum number of imported sounds. */
        public static int maxImports = 0;

        /** Maximum number of recorded sounds. */
        public static int maxRecordings = 0;

        /** Maximum number of Mixes that you are allowed to create. If <= 0, the number of mixes is unlimited. */
        public static int maxMixes = 0;

        /** Maximum number of sounds in a mix. */
        public static int maxSoundsPerMix = 5;

        /** Maximum number of items in the playlist. If <= 0, the number of items is unlimited. */
        public static int maxPlaylistItems = 0;

        /** If set to yes, then individual sounds can be imported. */
        public static boolean enableSingleImport = false;

        /** If set to yes, then mixes can be imported. */
        public static boolean enableMixImport = false;

        /** If set to yes, then individual sounds can be exported. */
        public static boolean enableSingleExport = false;

        /** If set to yes, then mixes can be exported. */
        public static boolean enableMixExport = false;

        /** Sound filter setting. */
        public static String soundFilter = "";

        /** Allows users to enable/disable Background Audio */
        public static boolean enableBGAudio = true;

        /** If enabled, the engine will use the native audio engine. */
        public static boolean nativeAudio = true;

        /** If enabled, the engine will initialize sounds and sound effect list. */
        public static boolean initSounds = true;

        /** If enabled, the engine will initialize alarms list. */
        public static boolean initAlarms = true;

        /** If enabled, the engine will initialize timer list. */
        public static boolean initTimers = true;

        /** If enabled, the engine will apply volume,
         balance and pitch from Application settings. */
        public static boolean enableEngineVolumes = true;

        /** If enabled, the engine will collect stats while playing. */
        public static boolean useStats = false;

        /** Stats level passed to the stats engine. */
        public static int statsLevel = StatsEngine.LEVEL_BASIC;

        /** If enabled, the engine will play all audio in mono, instead of the normal stereo. */
        public static boolean monoAudio = false;

        public Config() {
        }
    }

    /**
     * Worker that moves the AudioEngine cross-fade factor toward 0 (FADE_OUT) or 1 (FADE_IN) and
     * calls its listener once the factor reaches the target. Being an inner class, it reads the
     * enclosing mAudioEngine and calls setTargetVolume. The engine keeps the current one in
     * mActiveFadeThread and replaces it under mFadeLock.
     */
    private class CrossFadeThread extends Thread {
        public static final int FADE_OUT = 1;
        public static final int FADE_IN = 0;

        private final CrossFadeListener mListener;
        /**
         * Seconds the engine is given to animate from the current factor to the target.
         */
        private float mTimeInterval;
        /**
         * Volatile because stopRunning is called from other threads while run polls it; clearing
         * it ends the loop at its next check without calling the listener.
         */
        private volatile boolean mRunning;
        private int mType;

        public CrossFadeThread(int anim, float time, CrossFadeListener listener) {
            mRunning = true;
            mType = anim;
            mTimeInterval = time;
            mListener = listener;
        }

        /**
         * The flag is set before start so the loop in run sees true at its first check. A Thread
         * can be started only once, so each fade needs a new instance.
         */
        public void startRunning() {
            mRunning = true;
            start();
        }

        public void stopRunning() {
            mRunning = false;
        }

        public boolean running() {
            return mRunning;
        }

        /**
         * Hands the fade to the engine with setTargetVolume, then polls until the current
         * cross-fade factor reaches or passes the target in the fade's direction.
         */
        @Override
        public void run() {
            try {
                // The engine may have been nulled by destroy; the fade then ends without calling
                // the listener.
                if (mAudioEngine == null) {
                    return;
                }

                if (mType == FADE_OUT) {
                    float current = mAudioEngine.getCrossFadeFactor();
                    // The fade starts from wherever the factor currently is, so an interrupted
                    // fade-in is faded out from its partial level instead of jumping to full
                    // first.
                    setTargetVolume(0.0f, current, mTimeInterval, true);
                }
                else if (mType == FADE_IN) {
                    float current = mAudioEngine.getCrossFadeFactor();
                    setTargetVolume(1.0f, current, mTimeInterval, true);
                }

                while (mRunning) {
                    float current = mAudioEngine.getCrossFadeFactor();
                    float target = mAudioEngine.getTargetCrossFade();
                    if (mType == FADE_OUT) {
                        // Reaching or passing the target ends the fade, not exact equality; with a
                        // target of 0, a factor of 0.0 ends a fade-out.
                        if (current <= target) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }
                    else if (mType == FADE_IN) {
                        if (current >= target) {
                            if (mListener != null) {
                                mListener.onFadeComplete();
                            }
                            return;
                        }
                    }

                    // When the engine's own animation isn't running, the thread advances it itself
                    // in 1/30 s steps and sleeps (int)(1000 / 30) = 33 ms, about 30 updates a
                    // second. Otherwise it only waits 1 ms between checks.
                    if (!mAudioEngine.isAnimating()) {
                        float time = 1.0f / 30.0f;
                        mAudioEngine.animate(time);
                        Thread.sleep((int)(1000 * time));
                    } else {
                        Thread.sleep(1);
                    }
                }
            }
            catch(Exception ex) {
                Log.e(TAG, "Cross fade error: " + ex.getMessage());
            }
        }
    }

    /**
     * The singleton returned by sharedInstance. destroy sets it back to null, so the next
     * sharedInstance call builds and initializes a fresh engine.
     */
    private static WhiteNoiseEngine mEngine;

    /**
     * Created in the constructor and set to null only by destroy, which is why most public methods
     * check it for null first.
     */
    private AudioEngine mAudioEngine = null;
    private final StatsEngine mStatsEngine;
    /**
     * The fade currently running; it is replaced and cleared only while holding mFadeLock.
     */
    private WhiteNoiseEngine.CrossFadeThread mActiveFadeThread;
    private final AppSettings mAppSettings;

    /**
     * The last scene handed to the audio engine by playIfReady. playSound falls back to it when
     * the play item has nothing playable, and it stays set after stopSound.
     */
    private SoundScene mPlayingScene;
    private final EventScheduler mScheduler;
    /**
     * In-memory list of user timers loaded from the database, kept sorted by addEvent and
     * removeEvent. The scheduler holds its own set of scheduled events, so being in this list does
     * not mean being scheduled.
     */
    private final ArrayList<Event> mTimerEvents;
    private final Context mAppContext;

    /**
     * The three upgrade flags are set by checkUpgrade in init step 0 and read by later steps to
     * decide whether to seed or migrate data; clearUpgraded resets all three.
     */
    private boolean mUpgraded;
    private boolean mUpgradedMajor;
    private boolean mNewInstall;
    /**
     * Set by markScenesChanged and cleared by the read in haveScenesChanged.
     */
    private boolean mScenesChanged;
    /**
     * True while the current playback was started as an alarm. stopSound clears it and then also
     * removes triggered alarm events.
     */
    private boolean mAlarmActive;

    /**
     * Lazily created by getPlayItem; _playItemLock guards only its creation, not later reads or
     * changes.
     */
    private ScenePlay _playItem;
    private final Object _playItemLock = new Object();

    /**
     * Old-to-new uid pairs from remap.plist, applied to legacy scene lists. It stays null when
     * that asset's root isn't an array.
     */
    private Map<String, String> mRemapUids;

    /**
     * Counts consecutive plays that started no streams. Three in a row send ERROR_AUDIO_FAIL, and
     * a play that starts every stream resets it to 0.
     */
    private int mAudioErrorCount = 0;

    private boolean mAudioInterrupted = false;

    /**
     * When true, playIfReady silences the ringer on start and stopSound restores it on stop.
     */
    private boolean mAutoManageRinger = false;

    @SuppressWarnings("unused")
    private boolean mAlwaysStopOnInterruption = false;

    /**
     * Built together from upgrades.plist: the upgrade map holds each pair as old uid to new uid,
     * and the downgrade map holds the reverse.
     */
    private Map<String, String> mUpgradeMap, mDowngradeMap;
    /**
     * init returns early while either flag is set, so a second call during or after initialization
     * does nothing.
     */
    private boolean mInitializing = false;
    private boolean mInitialized = false;
    /**
     * Last status text, also broadcast as INIT_UPDATE; runInit step 6 clears it.
     */
    private String mInitMessage = "";
    /**
     * Index of the current runInit step. Each step advances it with ++ just before calling
     * runInit, including from asynchronous callbacks, so only one chain should be running at a
     * time.
     */
    private int _initStep = 0;

    /**
     * Raised while processPlaylistEvent swaps to the next playlist item, so the stopSound it calls
     * keeps the tag-2 playlist events instead of removing them.
     */
    private boolean mPlaylistWorking = false;
    private final Object mFadeLock = new Object();

    /**
     * Size and bitmap for the default media artwork, held here for other components to read; a
     * size of 0 means none has been set.
     */
    private int mMediaArtSize = 0;
    private Bitmap mMediaArtBitmap = null;

    /**
     * Reported by isNativeLibLoaded and checked by initNativeContext before any UtilsJNI call.
     */
    private static boolean _nativeLibLoaded;
    /**
     * Chooses between running handleInit as a BackgroundTask or on the caller's thread. It must be
     * set before the first sharedInstance call, because that call runs init.
     */
    private static boolean mInitInBackground = false;

    static {
        // The library's calls (audio.NativeAudio, UtilsJNI) are the app's own Java classes, so
        // there is no libwhitenoise to load.
        _nativeLibLoaded = true;
    }

    /**
     * Tries System.loadLibrary by name and reports success as a boolean instead of throwing;
     * UnsatisfiedLinkError and SecurityException are caught and logged.
     */
    private static boolean tryLoadNativeLib() {
        try {
            Log.i(TAG, "Attempting to load White Noise library.");
            System.loadLibrary("whitenoise");
            Log.i(TAG, "White Noise library successfully loaded");
            return true;
        }
        catch(UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "White Noise library failed to load: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds an absolute path from the app's native library directory and loads it with
     * System.load. A trailing slash is added when missing, so "lib" becomes
     * "lib/libwhitenoise.so". A null or empty directory returns false without trying.
     */
    private static boolean tryLoadNativeLibByPath() {
        try {
            Log.i(TAG, "Attempting to load White Noise library via fallback.");
            String path = Utils.getNativeLibDir(CoreApp.getApp());
            if (path == null || path.length() == 0) {
                Log.e(TAG, "White Noise library failed to load: invalid native lib path.");
                return false;
            }

            if (!path.endsWith("/")) {
                path = path + "/";
            }
            path = path + "libwhitenoise.so";

            Log.i(TAG, "Attempting to load White Noise library by path: " + path);
            System.load(path);
            Log.i(TAG, "White Noise library successfully loaded by path: " + path);
            return true;
        }
        catch(UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "White Noise library failed to load by path: " + e.getMessage());
        }
        return false;
    }

    public static boolean isNativeLibLoaded() {
        return _nativeLibLoaded;
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold on to an Activity. The scheduler and audio engine still receive the context as given.
     */
    private WhiteNoiseEngine(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        Log.d(TAG, "Creating Engine...");

        mInitialized = false;
        mAppContext = context.getApplicationContext();
        mTimerEvents = new ArrayList<>();

        // Once registered, scheduler callbacks can arrive before init finishes;
        // eventSchedulerUpdated ignores them until mInitialized is set.
        mScheduler = new EventScheduler(context);
        mScheduler.addEventSchedulerListener(this);

        mStatsEngine = new StatsEngine(mAppContext);

        mAudioEngine = new AudioEngine(context);
        mAlarmActive = false;
        mAudioErrorCount = 0;

        mAppSettings = AppSettings.sharedInstance(mAppContext);
    }

    public static void setInitInBackground(boolean initInBackground) {
        mInitInBackground = initInBackground;
    }

    /**
     * Synchronized so concurrent first calls build only one engine. The first call creates the
     * engine and starts init; later calls ignore the context argument. In background mode it
     * returns before initialization has finished.
     */
    public static synchronized WhiteNoiseEngine sharedInstance(Context context) {
        if (mEngine == null) {
            mEngine = new WhiteNoiseEngine(context);
            mEngine.init();
        }

        return mEngine;
    }

    /**
     * In foreground mode the flags are set as soon as handleInit returns, even though database
     * callbacks in the runInit chain may still be pending. In background mode the engine stays
     * initializing until runInit step 6 sets the flags.
     */
    public void init() {
        if (mInitialized || mInitializing) { return; }
        // The init string is used only for the log lines below.
        String initString = Utils.buildInitString(mAppContext, "google");

        setInitMessage(R.string.init_warming_up);
        mInitializing = true;

        if (mInitInBackground) {
            Log.d(TAG, "Init WhiteNoiseEngine in background: " + initString);
            initNativeContext();
            handleInitBackground();
        } else {
            Log.d(TAG, "Init WhiteNoiseEngine: " + initString);
            initNativeContext();
            handleInit();
            mInitializing = false;
            mInitialized = true;
        }
    }

    /**
     * Maps the app's 0..100 scale, centered at 50, onto -1..1 as (value - 50) / 100 * 2. So 50
     * gives 0.0, 75 gives 0.5, 0 gives -1.0 and 100 gives 1.0.
     */
    public static float appAudioValueToNative(int value) {
        int middle = 50;
        int percent = value - middle;
        return percent / 100.0f * 2.0f;
    }

    /**
     * Inverse of appAudioValueToNative, rounded to the nearest integer: 0.5 gives round(50 + 25) =
     * 75 and -1.0 gives 0.
     */
    public static int nativeAudioValueToApp(float value) {
        int middle = 50;
        return Math.round(middle + (value * 100.0f / 2.0f));
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isInitializing() {
        return mInitializing;
    }

    public void setUseAnimations(boolean animate) {
        if (mAudioEngine != null) {
            mAudioEngine.setUseAnimations(animate);
        }
    }

    /**
     * Returns false without writing when the engine isn't initialized, the scene is null or its
     * favorite state already matches. Otherwise it toggles flag 4 (the bit isFavorite tests) and
     * stamps updated. It keeps the favorites play group in step, copies the flags onto the play
     * item's copies, and saves asynchronously, refreshing views when the write completes.
     */
    public boolean setFavorite(SoundScene scene, boolean favorite) {
        if (!isInitialized()) { return false; }
        if (scene == null) { return false; }

        if (scene.isFavorite() == favorite) { //No change needed
            return false;
        }

        ScenePlay p = getPlayItem();
        if (favorite) {
            scene.addFlag(4);
            scene.updated = DBUtils.getNowSqlDateString();
            // When the favorites group is the active play group, a new favorite joins it at once
            // and becomes the current scene if none is selected.
            if (p.isFavorites()) {
                p.group().add(scene);
                if (p.scene() == null) {
                    p.set(scene);
                }
            }
        }
        else {
            scene.delFlag(4);
            scene.updated = DBUtils.getNowSqlDateString();
            if (p.isFavorites()) {
                // Removing the playing scene from favorites stops it first, so playback doesn't go
                // on with a scene the favorites group no longer holds.
                if (isPlaying() && p.scene() != null && p.scene().equals(scene)) {
                    stopSound();
                }

                p.remove(scene);
            }
        }

        //Update play items
        SoundScene found = p.group().getByUid(scene.uid);
        // The group and the current scene may hold different objects equal to the given scene, so
        // their flags are copied to keep the in-memory play item matching what gets saved.
        if (found != null) {
            found.flags = scene.flags;
        }

        SoundScene play = p.scene();
        if (play != null && play.equals(scene)) {
            play.flags = scene.flags;
        }

        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.putScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
            }
        });

        return true;
    }

    public boolean isFavorite(SoundScene scene) {
        if (!isInitialized()) { return false; }
        if (scene == null) { return false; }
        return WhiteNoiseDefs.Flags.hasFlag(scene.flags, 4L);
    }

    public Bitmap getDefaultMediaArtwork() {
        return mMediaArtBitmap;
    }

    public int getDefaultMediaArtworkSize() {
        return mMediaArtSize;
    }

    /**
     * Non-positive sizes are ignored, so once set the stored size never returns to 0.
     */
    public void setMediaArtSize(int size) {
        if (size > 0) {
            mMediaArtSize = size;
        }
    }

    public void setMediaArtBitmap(Bitmap bitmap) {
        mMediaArtBitmap = bitmap;
    }

    /**
     * Splits the requested time evenly between fade-out and fade-in: 4 seconds gives a 2-second
     * fade-out then a 2-second fade-in, and negative values become 0. While playing, it fades out,
     * switches group in changeGroupAfterFadeOut and fades back in. When idle, it drops the factor
     * to 0 at once, loads the group and fades in.
     */
    public void crossFadeToScene(int stream, String uid, float seconds) {
        synchronized (this) {
            //Half of the time is used for each fade
            final float timeInterval = (seconds < 0 ? 0 : seconds) / 2.0f;

            stopCrossFade();
            if (isPlaying()) {
                Log.d(TAG, "CrossFade: Starting fade out.");
                doFadeOutWithTimeInterval(timeInterval, new CrossFadeListener() {
                    @Override
                    public void onFadeComplete() {
                        changeGroupAfterFadeOut(uid, stream, timeInterval);
                    }
                });
            }
            else {
                // Setting the cross-fade factor to 0 before the group change makes the new scene
                // start silent, so the fade-in raises it from there.
                setTargetVolume(0.0f, 0.0f, 0.0f, true);
                // The uid argument is passed to changeGroupId as the group id, with no initial
                // scene.
                changeGroupId(uid, null, false, new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        Log.d(TAG, "CrossFade: Starting fade in.");
                        doFadeInWithTimeInterval(timeInterval, null);
                    }
                });
            }
        }
    }

    /**
     * Runs from the fade-out thread's completion callback. stopCrossFade clears the finished
     * thread before the group switch, and the fade-in starts only from changeGroupId's callback.
     */
    private void changeGroupAfterFadeOut(String uid, int mode, float timeInterval) {
        Log.d(TAG, "CrossFade: Fade out complete. Switching sounds.");
        stopCrossFade();
        changeGroupId(uid, null, false, new BackgroundTask.Callback() {
            @Override
            public void onTaskCompleted() {
                Log.d(TAG, "CrossFade: Starting fade in.");
                doFadeInWithTimeInterval(timeInterval, null);
            }
        });
    }

    /**
     * Any running fade is stopped first. The stopped thread exits without calling its listener, so
     * its follow-up work is abandoned.
     */
    private void doFadeOutWithTimeInterval(float timeInterval, CrossFadeListener l) {
        stopCrossFade();
        Log.d(TAG, "CrossFade: Starting fade out thread.");
        synchronized (mFadeLock) {
            mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_OUT, timeInterval, l);
            mActiveFadeThread.startRunning();
        }
    }

    private void doFadeInWithTimeInterval(float timeInterval, CrossFadeListener l) {
        stopCrossFade();
        Log.d(TAG, "CrossFade: Starting fade in thread.");
        synchronized (mFadeLock) {
            mActiveFadeThread = new CrossFadeThread(CrossFadeThread.FADE_IN, timeInterval, l);
            mActiveFadeThread.startRunning();
        }
    }

    /**
     * Only asks the thread to stop and drops the reference without waiting, so the old thread may
     * finish one more loop step after this returns.
     */
    private void stopCrossFade() {
        synchronized (mFadeLock) {
            if (mActiveFadeThread != null) {
                if (mActiveFadeThread.running()) {
                    Log.d(TAG, "CrossFade: Stopping fade thread");
                    mActiveFadeThread.stopRunning();
                }
                mActiveFadeThread = null;
            }
        }
    }

    /**
     * Undoes silenceRingerIfNeeded using the values it stored in AppSettings, and does nothing
     * without Do Not Disturb access. On API 23 and later it restores the saved interruption filter
     * and deletes the key, so a second call changes nothing. Below that, phones get back the
     * ringer mode unless they were already silent. Devices that can't make calls get back
     * notification and ring volumes and the ringer mode, with maximum volumes and normal mode as
     * defaults when nothing was saved.
     */
    public void restoreRingerIfNeeded() {
        final int noteStream = AudioManager.STREAM_NOTIFICATION;
        final int ringStream = AudioManager.STREAM_RING;

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = (NotificationManager) mAppContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }

            // Restores only when silenceRingerIfNeeded saved a filter; otherwise the current Do
            // Not Disturb state is left alone.
            if (mAppSettings.containsKey("prev_note_filter")) {
                int prev = mAppSettings.getIntForKey("prev_note_filter",
                        NotificationManager.INTERRUPTION_FILTER_ALL);

                nm.setInterruptionFilter(prev);
                mAppSettings.removeKey("prev_note_filter");
                Log.d(TAG, "Disabled do not disturb with previous filter: " + prev);
            }
        }
        else {
            AudioManager audio = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return;
            }

            //Restore ringer volume if possible
            if (Utils.canMakePhoneCalls(mAppContext)) {
                // prev_ringer_silent records that the phone was already silent before playback; in
                // that case the ringer is left silent.
                boolean prevSilent = mAppSettings.getBooleanForKey("prev_ringer_silent", false);
                if (!prevSilent) {
                    Log.d(TAG, "Restoring ringer");
                    int prevMode = AudioManager.RINGER_MODE_NORMAL;
                    audio.setRingerMode(mAppSettings.getIntForKey("prev_ringer_mode", prevMode));
                }
            }
            else { //Non-cellular device, restore note and ring volumes and ringer mode.
                Log.d(TAG, "Restoring stream volumes");
                int maxNote = audio.getStreamMaxVolume(noteStream);
                int maxRing = audio.getStreamMaxVolume(ringStream);
                int prevMode = AudioManager.RINGER_MODE_NORMAL;
                int currNote = mAppSettings.getIntForKey("prev_note_volume", maxNote);
                int currRing = mAppSettings.getIntForKey("prev_ring_volume", maxRing);
                int currMode = mAppSettings.getIntForKey("prev_ringer_mode", prevMode);

                audio.setStreamVolume(noteStream, currNote, 0);
                audio.setStreamVolume(ringStream, currRing, 0);
                audio.setRingerMode(currMode);
            }
        }
    }

    /**
     * Saves the current state under the keys restoreRingerIfNeeded reads, then silences. On API 23
     * and later it stores the interruption filter and switches to priority only. Older phones
     * store the ringer mode and switch to silent. Devices that can't make calls also store their
     * notification and ring volumes and set both to zero.
     */
    public void silenceRingerIfNeeded() {
        final int noteStream = AudioManager.STREAM_NOTIFICATION;
        final int ringStream = AudioManager.STREAM_RING;

        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            Log.d(TAG, "Engine does not have permission to modify ringer or do not disturb state.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager nm = (NotificationManager) mAppContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }

            int currentFilter = nm.getCurrentInterruptionFilter();
            mAppSettings.setIntForKey("prev_note_filter", currentFilter);
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            Log.d(TAG, "Enabled do not disturb with alarm filter. Previous Filter: " + currentFilter);
        }
        else {
            AudioManager audio = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                return;
            }

            //Save current volumes
            int currentMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            //Silence ringer if a normal phone
            if (Utils.canMakePhoneCalls(mAppContext)) {
                int currentMode = audio.getRingerMode();
                // When the phone is already silent, only the flag is written; any previously saved
                // mode stays stored but restore won't apply it.
                if (currentMode != AudioManager.RINGER_MODE_SILENT) {
                    mAppSettings.setIntForKey("prev_ringer_mode", currentMode);
                    mAppSettings.setBooleanForKey("prev_ringer_silent", false);
                } else {
                    mAppSettings.setBooleanForKey("prev_ringer_silent", true);
                }

                Log.d(TAG, "Silencing ringer");
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else { //Non-cellular device, set note and ring volumes directly to zero and save all values
                Log.d(TAG, "Silencing stream volumes");
                int currentNoteVolume = audio.getStreamVolume(noteStream);
                int currentRingVolume = audio.getStreamVolume(ringStream);
                int currentMode = audio.getRingerMode();
                mAppSettings.setIntForKey("prev_note_volume", currentNoteVolume);
                mAppSettings.setIntForKey("prev_ring_volume", currentRingVolume);
                mAppSettings.setIntForKey("prev_ringer_mode", currentMode);

                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT); //Keeps from making sounds
                audio.setStreamVolume(noteStream, 0, 0);
                audio.setStreamVolume(ringStream, 0, 0);
            }

            //Reset music volume just in case it changed.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusicVolume, 0);
        }
    }

    /**
     * Called at the start of playSound so an active Do Not Disturb policy that blocks media
     * doesn't mute playback. It needs Do Not Disturb access and API 28 or later. It ORs bit 64
     * into the priority categories and rebuilds the policy with the other fields unchanged, so
     * categories 0x06 become 0x46.
     */
    private void fixDNDMediaSuppression() {
        if (!PermissionUtils.hasDNDPermission(mAppContext)) {
            return;
        }

        NotificationManager manager = (NotificationManager)mAppContext.getSystemService(Application.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            Log.d(TAG, "Engine cannot check PRIORITY_CATEGORY_MEDIA on api: " + android.os.Build.VERSION.SDK_INT);
            return;
        }

        final NotificationManager.Policy policy = manager.getNotificationPolicy();
        if ((policy.priorityCategories & 64) == 0) { // PRIORITY_CATEGORY_MEDIA = 64
            Log.w(TAG, "WARNING: Do Not Disturb was enabled with suppressed media category. " +
                    "Attempting to override policy to allow media playback.");

            final int categories = policy.priorityCategories | 64;

            manager.setNotificationPolicy(new NotificationManager.Policy(
                    categories,
                    policy.priorityCallSenders,
                    policy.priorityMessageSenders,
                    policy.suppressedVisualEffects
            ));
        }
    }

    public void setAutoManageRinger(boolean autoManage) {
        mAutoManageRinger = autoManage;
    }

    public boolean isManagingRinger() {
        return mAutoManageRinger;
    }

    /**
     * Requires all three: the build-wide Config.enableBGAudio switch, the user's background_audio
     * setting (off when unset), and the system not restricting the app in the background.
     */
    public boolean isBGAudioAllowed() {
        boolean enableBackgroundAudio = mAppSettings.getBooleanForKey("background_audio", false);
        boolean bgRestricted = Utils.isBackgroundRestricted(mAppContext);
        return Config.enableBGAudio && enableBackgroundAudio && !bgRestricted;
    }

    /**
     * Names the receiver explicitly by component class, so the broadcast is delivered only to that
     * receiver; a null action becomes an empty action string.
     */
    private Intent getAlarmReceiverIntent(String action, Bundle bundle) {
        if (action == null) {
            action = "";
        }

        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(mAppContext, "com.zenvira.whitenoise.app.AlarmReceiver"));
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    /**
     * The same bundle goes both to the AlarmReceiver broadcast (<package>.ALARM_START) and to the
     * in-app notification (ALARM_START, the name the in-app receivers filter on).
     */
    public void notifyAlarmReceiver(Event event) {
        if (event == null) { return; }

        Bundle bundle = new Bundle();
        bundle.putParcelable("com.zenvira.whitenoise.library.events.Event", event);

        String action = mAppContext.getPackageName() + ".ALARM_START";
        Intent alarm = getAlarmReceiverIntent(action, bundle);
        // sendBroadcast goes through the system to the explicit receiver, while notifyApp stays
        // inside the process through LocalBroadcastManager.
        mAppContext.sendBroadcast(alarm);
        notifyApp("ALARM_START", bundle);
    }

    /**
     * Sends an in-process LocalBroadcastManager intent whose action is the bare name, such as
     * REFRESH_VIEWS; only receivers registered with LocalBroadcastManager see it.
     */
    public void notifyApp(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    public AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    /**
     * Acts only while a type-3 group (the type scheduleNextPlaylistEvent treats as a playlist) is
     * playing. It drops every tag-2 event, schedules one for the current item's duration, and
     * resets the fade factor so a fade begun for the old event is cancelled.
     */
    public void recalculatePlaylistEvents() {
        ScenePlay p = getPlayItem();
        if (isPlaying() && p.group().type == 3) {
            if (mScheduler != null) {
                mScheduler.removeAllEventsWithTag(2);
                scheduleNextPlaylistEvent();
            }

            resetFadeFactor();
        }
    }

    /**
     * Puts repeating clock timers (countdown 0 or less) that want scheduling and aren't running
     * back into the scheduler. The end-fire branch of processTimerEvent calls it after an event
     * has triggered.
     */
    public void refreshClockTimers() {
        if (mScheduler == null) {
            Log.e(TAG, "Attempted to refresh clock timers after scheduler has been destroyed");
            return;
        }

        int added = 0;
        Event event;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            event = mTimerEvents.get(i);
            if (event.getCountdown() <= 0) { //Repeating clock alarm
                if (event.shouldAddToScheduler() && !event.isRunning()) {
                    mScheduler.addEvent(event);
                    added += 1;
                }
            }
        }

        Log.d(TAG, "Scheduled " + added + " repeating clock timers.");
    }

    /**
     * Same as refreshClockTimers, but for repeating timers with a positive countdown.
     */
    public void refreshDurationTimers() {
        if (mScheduler == null) {
            Log.e(TAG, "Attempted to refresh duration timers after scheduler has been destroyed");
            return;
        }

        int added = 0;
        Event event;
        for (int i = 0; i < mTimerEvents.size(); i++) {
            event = mTimerEvents.get(i);
            if (event.getCountdown() > 0) { //Repeating duration alarm
                if (event.shouldAddToScheduler() && !event.isRunning()) {
                    mScheduler.addEvent(event);
                    added += 1;
                }
            }
        }

        Log.d(TAG, "Scheduled " + added + " repeating duration timers.");
    }

    //Remaps sound uids and missing filenames in the group's scenes and returns the scenes that changed
    private List<SoundScene> fixUpSceneUidAndFilename(SceneGroup group) {
        // Each sound uid is first checked against the upgrade map, then the downgrade map, and a
        // remap is applied only when the database has a scene with the target uid. With upgrade
        // a→b and scene b installed, a mix holding a ends up holding b.
        List<SoundScene> scenes = new ArrayList<>(group.size());
        if (group.size() == 0) {
            return scenes;
        }

        for (int i = 0; i < group.size(); i++) {
            SoundScene scene = group.get(i);
            boolean hasUpdates = false;

            for (String uid : scene.soundIds()) {
                String newUid = mUpgradeMap.get(uid);

                //Remap UID if the new UID is used on this device
                if (newUid != null && newUid.length() > 0) {
                    if (WhiteNoiseDB.sharedInstance().getScene(newUid) != null) {
                        Log.d(TAG, "Remapping uid in scene from: " + uid + " to: " + newUid);
                        scene.remap(uid, newUid);
                        hasUpdates = true;
                    }
                }

                //Remap UID if you need to downgrade to an older UID
                newUid = mDowngradeMap.get(uid);
                if (newUid != null && newUid.length() > 0) {
                    if (WhiteNoiseDB.sharedInstance().getScene(newUid) != null) {
                        Log.d(TAG, "FixUp: Remapping uid in scene from: " + uid + " to: " + newUid);
                        scene.remap(uid, newUid);
                        hasUpdates = true;
                    }
                }
            }

            //Remap filename if its missing but the new filename is present on this device
            if (SoundInfoUtils.isSoundMissing(mAppContext, scene.filename)) {
                // The fallback name comes from the scene's data map and is used only when it is
                // non-empty and that sound is present.
                String testFilename = scene.getDataString("filename", "");
                if (testFilename.length() > 0 && !SoundInfoUtils.isSoundMissing(mAppContext, testFilename)) {
                    Log.d(TAG, "FixUp: Remapping filename in scene from: " + scene.filename + " to: " + testFilename);
                    scene.filename = testFilename;
                    hasUpdates = true;
                }
            }

            // Only scenes with at least one change are returned, so callers can skip the database
            // write when the list is empty.
            if (hasUpdates) {
                scenes.add(scene);
            }
        }

        return scenes;
    }

    /**
     * Keeps, in order, the scenes SoundInfoUtils reports as deletable or shareable.
     */
    private ArrayList<SoundScene> extractImports(ArrayList<SoundScene> srcList) {
        ArrayList<SoundScene> imports = new ArrayList<>();

        for (SoundScene scene : srcList) {
            if (SoundInfoUtils.canDeleteOrShare(mAppContext, scene)) {
                imports.add(scene);
            }
        }

        return imports;
    }

    /**
     * Counts type-0 scenes that can be deleted or shared and are not recordings. It reads the
     * database synchronously on the calling thread.
     */
    public int getImportCount() {
        int total = 0;

        List<SoundScene> scenes = WhiteNoiseDB.sharedInstance().getScenesByType(0);
        for (int i = 0; i < scenes.size(); i++) {
            final SoundScene scene = scenes.get(i);
            if (SoundInfoUtils.canDeleteOrShare(mAppContext, scene)) {
                if (!SoundInfoUtils.isRecording(mAppContext, scene)) {
                    total += 1;
                }
            }
        }

        return total;
    }

    /**
     * Counts type-0 scenes that are recordings and editable. getImportCount excludes every
     * recording, so a scene is never counted by both.
     */
    public int getRecordingCount() {
        int total = 0;

        List<SoundScene> scenes = WhiteNoiseDB.sharedInstance().getScenesByType(0);
        for (int i = 0; i < scenes.size(); i++) {
            final SoundScene scene = scenes.get(i);
            if (SoundInfoUtils.isRecording(mAppContext, scene)) {
                if (SoundInfoUtils.canEdit(mAppContext, scene)) {
                    total += 1;
                }
            }
        }

        return total;
    }

    /**
     * Called on the fade thread, not the main thread, once the fade reaches its target.
     */
    interface CrossFadeListener {
        void onFadeComplete();
    }

    /**
     * Writes the results of fixUpSceneUidAndFilename back: changed scenes are merged, the group is
     * saved and merged, then the image memory cache and the cache directory are cleared. With no
     * changes, nothing is written or cleared.
     */
    private void fixUpScenesInGroup(SceneGroup group) {
        if (group == null) { return; }
        ArrayList<SoundScene> finalScenes = new ArrayList<>();

        List<SoundScene> updated = fixUpSceneUidAndFilename(group);
        if (updated.size() > 0) {
            finalScenes.addAll(updated);
        }

        if (finalScenes.size() > 0) {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            db.mergeScenes(finalScenes);
            group.save();
            db.mergeGroup(group);

            PicassoHelper.clearMemoryCache();

            //Clear Sound Cache
            Utils.fileRemoveDirectory(Utils.getCacheDir(mAppContext));
        }
    }

    /**
     * Applies the uid and filename remaps to the sounds, mixes and playlist groups. A group
     * missing from the database comes back null, and fixUpScenesInGroup skips it.
     */
    private void fixUpScenes() {
        List<SceneGroup> groups = WhiteNoiseDB.sharedInstance().getGroups("sounds,mixes,playlist");
        SceneGroup sounds = DBUtils.getGroupFrom(groups, "sounds");
        SceneGroup mixes = DBUtils.getGroupFrom(groups, "mixes");
        SceneGroup playlist = DBUtils.getGroupFrom(groups, "playlist");

        fixUpScenesInGroup(sounds);
        fixUpScenesInGroup(mixes);
        fixUpScenesInGroup(playlist);
    }

    /**
     * Reads an array of {old, new} dictionaries from assets; {old: a, new: b} adds a→b to the
     * upgrade map and b→a to the downgrade map. Entries missing either string are skipped and
     * later duplicates overwrite earlier ones. On a parse failure the maps keep whatever was read
     * so far.
     */
    private void loadUpgradeMaps() {
        mUpgradeMap = new HashMap<>();
        mDowngradeMap = new HashMap<>();

        try {
            InputStream in = mAppContext.getAssets().open("sounds/" + "upgrades.plist");
            if (in == null) { return; }

            NSObject root = PropertyListParser.parse(in);
            in.close();

            if (root == null) {
                return;
            }

            if (root instanceof NSArray) {
                NSArray array = (NSArray) root;

                for (NSObject oldid : array.getArray()) {
                    if (oldid instanceof NSDictionary) {
                        NSDictionary dict = (NSDictionary) oldid;

                        String old = DictionaryObject.getStringForKey(dict, "old");
                        String _new = DictionaryObject.getStringForKey(dict, "new");

                        if (old == null || _new == null || old.length() == 0 || _new.length() == 0) {
                            continue;
                        }

                        mDowngradeMap.put(_new, old);
                        mUpgradeMap.put(old, _new);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to read upgrades.plist: " + e.getMessage());
        }

        Log.d(TAG, String.format(Locale.US, "Loaded %d downgrade ids and %d upgrade ids", mDowngradeMap.size(), mUpgradeMap.size()));
    }

    /**
     * Returns an empty string for an empty uid or before the maps are loaded, but null for a uid
     * with no downgrade, so callers check for both.
     */
    public String getDowngradeUid(String uidOfNewScene) {
        if (uidOfNewScene == null || uidOfNewScene.length() == 0) {
            return "";
        }
        if (mDowngradeMap == null) { return ""; }
        return mDowngradeMap.get(uidOfNewScene);
    }

    public String getUpgradeUid(String uidOfOldScene) {
        if (uidOfOldScene == null || uidOfOldScene.length() == 0) {
            return "";
        }
        if (mUpgradeMap == null) { return ""; }
        return mUpgradeMap.get(uidOfOldScene);
    }

    /**
     * Builds the older-uid counterpart of a sound while keeping its placement and playback
     * settings. If the older scene or its sounds aren't in the database, it creates a minimal
     * SoundInfo from the older uid and the current name and filename. A found type-0 scene
     * supplies its first sound, and any other scene type returns null.
     */
    public SoundInfo getDowngradedSound(SoundInfo upgradeSound) {
        if (upgradeSound == null) { return null; }
        String downgradeUid = getDowngradeUid(upgradeSound.uid);
        if (downgradeUid == null || downgradeUid.length() == 0) {
            return null;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene scene = db.getScene(downgradeUid);
        List<SoundInfo> sounds = db.getSounds(scene);

        SoundInfo downgradeSound = null;
        if (scene == null || sounds.size() == 0) {
            //Failed to find DB entry, use generic downgrade scene
            downgradeSound = new SoundInfo();
            downgradeSound.uid = downgradeUid;
            downgradeSound.name = upgradeSound.name;
            downgradeSound.filename = upgradeSound.filename;
            downgradeSound.setData("uid", downgradeUid);

        } else if (scene.type == 0) { //Found a downgrade scene, use the first SoundInfo object
            downgradeSound = sounds.get(0);
        }

        // Position, volume, pitch, speed, radius and mode are copied so the replacement sounds and
        // sits where the original did.
        if (downgradeSound != null) {
            downgradeSound.x = upgradeSound.x;
            downgradeSound.y = upgradeSound.y;
            downgradeSound.z = upgradeSound.z;
            downgradeSound.volume = upgradeSound.volume;
            downgradeSound.pitch = upgradeSound.pitch;
            downgradeSound.speed = upgradeSound.speed;
            downgradeSound.radius = upgradeSound.radius;
            downgradeSound.mode = upgradeSound.mode;
        }

        return downgradeSound;
    }

    /**
     * Mirror of getDowngradedSound using the upgrade map. Unknown or empty uids return null, a
     * missing database entry produces a minimal SoundInfo with the newer uid, and a type-0 scene
     * supplies its first sound.
     */
    public SoundInfo getUpgradedSound(SoundInfo downgradeSound) {
        if (downgradeSound == null) { return null; }
        String upgradeUid = getUpgradeUid(downgradeSound.uid);
        if (upgradeUid == null || upgradeUid.length() == 0) {
            return null;
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SoundScene scene = db.getScene(upgradeUid);
        List<SoundInfo> sounds = db.getSounds(scene);

        SoundInfo upgradeSound = null;
        if (scene == null || sounds.size() == 0) {
            //Failed to find DB entry, use generic upgrade scene
            upgradeSound = new SoundInfo();
            upgradeSound.uid = upgradeUid;
            upgradeSound.name = downgradeSound.name;
            upgradeSound.filename = downgradeSound.filename;
            upgradeSound.setData("uid", upgradeUid);

        } else if (scene.type == 0) { //Found an upgrade scene, use the first SoundInfo object
            upgradeSound = sounds.get(0);
        }

        if (upgradeSound != null) {
            upgradeSound.x = downgradeSound.x;
            upgradeSound.y = downgradeSound.y;
            upgradeSound.z = downgradeSound.z;
            upgradeSound.volume = downgradeSound.volume;
            upgradeSound.pitch = downgradeSound.pitch;
            upgradeSound.speed = downgradeSound.speed;
            upgradeSound.radius = downgradeSound.radius;
            upgradeSound.mode = downgradeSound.mode;
        }

        return upgradeSound;
    }

    /**
     * Fills mRemapUids from an array of {old, new} pairs, skipping incomplete entries. If the root
     * isn't an array the map stays null, and checkRemaps then does nothing.
     */
    private void loadRemaps() {
        try {
            InputStream in = mAppContext.getAssets().open("sounds/remap.plist");
            if (in == null) { return; }

            NSObject root = PropertyListParser.parse(in);
            Utils.tryCloseHandle(in);

            if (root instanceof NSArray) {
                NSArray array = (NSArray) root;
                mRemapUids = new HashMap<>(array.count());

                for (NSObject oldid : array.getArray()) {
                    if (oldid instanceof NSDictionary) {
                        NSDictionary dict = (NSDictionary) oldid;

                        String old = DictionaryObject.getStringForKey(dict, "old");
                        String _new = DictionaryObject.getStringForKey(dict, "new");

                        if (old == null || _new == null || old.length() <= 0 || _new.length() <= 0) {
                            continue;
                        }

                        mRemapUids.put(old, _new);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to read remap.plist: " + e.getMessage());
        }
    }

    /**
     * Preloads three effects, each keyed by its file name: enable.wav is read from
     * soundfx/enable.wav and played later with playSoundEffect("enable.wav"). A missing asset is
     * skipped, and each descriptor is closed right after loading.
     */
    private void loadSoundEffects() {
        if (mAudioEngine == null) { return; }

        final String enableId = "enable.wav";
        final String disableId = "disable.wav";
        final String marketId = "market.wav";

        AssetFileDescriptor fd;

        fd = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/" + enableId);
        if (fd != null) {
            mAudioEngine.loadSoundEffect(enableId, fd);
            SoundInfoUtils.closeAssetFd(fd);
        }

        fd = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/" + disableId);
        if (fd != null) {
            mAudioEngine.loadSoundEffect(disableId, fd);
            SoundInfoUtils.closeAssetFd(fd);
        }

        fd = SoundInfoUtils.openAssetFd(mAppContext, "soundfx/" + marketId);
        if (fd != null) {
            mAudioEngine.loadSoundEffect(marketId, fd);
            SoundInfoUtils.closeAssetFd(fd);
        }
    }

    /**
     * Builds three default tag-1 events (the tag processTimerEvent handles) using min = 60 and
     * hour = 3600. They are an alarm built from the argument 45 * 60 = 2700, a stop event from 8 *
     * 3600 = 28800 with post-alert 0, and an alarm at clock time 8:00. Both alarms use action 3
     * with the fixed sound uid and title that validateTimers also falls back to, and all three
     * have eventFade 60.
     */
    private List<Event> createDefaultTimers() {
        List<Event> results = new ArrayList<>();

        int min = 60;
        int hour = min * 60;
        Event e;

        //Default Alarm
        e = new Event(45 * min, mAppContext.getString(R.string.event_sound_alarm), 1, min, hour);
        NSDictionary info = e.getEventExtras();
        info.put("eventAction", 3);
        info.put("eventFade", 60);
        info.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
        info.put("eventMusicTitle", "Digital Alarm");
        info.put("eventAlarmType", 0);
        results.add(e);

        //Default Stop Timer
        e = new Event(8 * hour, mAppContext.getString(R.string.event_sound_stops), 1, min, 0);
        info = e.getEventExtras();
        info.put("eventAction", 1);
        info.put("eventFade", 60);
        results.add(e);

        //Default Wake Up Alarm
        e = new Event(8, 0, mAppContext.getString(R.string.event_sound_alarm), 1, min, hour);
        info = e.getEventExtras();
        info.put("eventAction", 3);
        info.put("eventFade", 60);
        info.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
        info.put("eventMusicTitle", "Digital Alarm");
        info.put("eventAlarmType", 0);
        results.add(e);

        return results;
    }

    /**
     * Converts the legacy timers.xml in app files into timers.plist and then deletes the xml, so
     * the conversion runs once; initTimers later imports timers.plist into the database.
     */
    private void migrateTimersIfNeeded() {
        final File legacyTimers = mAppContext.getFileStreamPath("timers.xml");
        if (legacyTimers.exists()) {
            Log.d(TAG, "Migrating timers from timers.xml to timers.plist...");

            ArrayList<Event> temp = TimerParser.parseTimerList(mAppContext, "timers.xml");
            TimerParser.savePropertyList(mAppContext, "timers.plist", temp);

            boolean removed = Utils.fileRemove(legacyTimers.getAbsolutePath());
            Log.d(TAG, "Removing legacy timer file result: " + removed);
        }
    }

    /**
     * Rewrites legacy alarm events that stored an index into the alarm list: index i picks the
     * i-th type-4 scene. Index 2 with five alarm scenes takes the third scene's uid and name.
     * Out-of-range indexes keep their old sound fields, the index key is dropped from every alarm
     * event, and only timers that convert to valid WNTimerData are merged.
     */
    private static void mergeUpgradeTimers(List<Event> timers) {
        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();

        List<SoundScene> alarmScenes = db.getScenesByType(4);
        ArrayList<WNTimerData> results = new ArrayList<>(timers.size());

        Event e;
        int index;
        SoundScene scene;
        for (int i = 0; i < timers.size(); i++) {
            e = timers.get(i);
            NSDictionary info = e.getEventExtras();
            int action = DictionaryObject.getIntForKey(info, "eventAction", -1);

            if (action == 3) {
                index = DictionaryObject.getIntForKey(info, "eventAlarmIndex", -1);
                if (index >= 0 && index < alarmScenes.size()) {
                    scene = alarmScenes.get(index);
                    if (scene != null && scene.valid()) {
                        Log.d(TAG, "Upgraded event alarm data from index: " + index + " to uid: " + scene.uid);
                        info.put("eventSoundId", scene.uid);
                        info.put("eventMusicTitle", scene.name);
                    }
                }

                //Remove no longer necessary keys
                info.remove("eventAlarmIndex");
            }

            WNTimerData t = DBUtils.convertTimer(e);
            if (t.valid()) {
                results.add(t);
            }
        }

        db.mergeTimers(results);
    }

    /**
     * Gives UtilsJNI the application context and, when a cache directory exists, its path together
     * with the free space there. Failures are logged and initialization goes on.
     */
    private void initNativeContext() {
        if (!WhiteNoiseEngine.isNativeLibLoaded()) {
            Log.e(TAG, "Failed to set native contexts: Native library is not loaded.");
            return;
        }

        try {
            UtilsJNI.setNativeContext(mAppContext);

            String cachePath = Utils.getCacheDir(mAppContext);
            if (cachePath != null && cachePath.length() > 0) {
                long freeSpace = Utils.getFreeSpaceAtPath(cachePath);
                UtilsJNI.setGlobalCachePath(cachePath, freeSpace);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to set native context or cache path: " + e.getMessage());
        }
    }

    /**
     * Compares the installed versionCode with the stored lastversion: 0 means a new install and a
     * higher code an upgrade. An upgrade is major when no previous name was stored or the names
     * differ in their first character, so 3.2 to 3.5 is minor and 3.9 to 4.0 is major. On install
     * or upgrade it stores the new version and runs performUpgrade; an equal or lower code changes
     * nothing.
     */
    private void checkUpgrade(AppSettings appSettings) {
        try {
            final String versionName = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
            final int versionCode = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionCode;

            int lastVersion = appSettings.getIntForKey("lastversion", 0);
            String lastVersionName = appSettings.getStringForKey("lastversionname", "");

            if (lastVersion == 0) {
                Log.i(TAG, "New installation of version " + versionCode + " (" + versionName + ")");
                mNewInstall = true;
            } else if (versionCode > lastVersion) {
                mUpgraded = true;

                if (lastVersionName.length() != 0 && lastVersionName.charAt(0) == versionName.charAt(0)) {
                    Log.i(TAG, "Performing minor upgrade from version " + lastVersion + " (" + lastVersionName + ") to version " + versionCode + " (" + versionName + ")");
                } else {
                    Log.i(TAG, "Performing MAJOR upgrade from version " + lastVersion + " (" + lastVersionName + ") to version " + versionCode + " (" + versionName + ")");
                    mUpgradedMajor = true;
                }
            }

            if (mNewInstall || mUpgraded) {
                mAppSettings.setIntForKey("lastversion", versionCode);
                mAppSettings.setStringForKey("lastversionname", versionName);
                performUpgrade();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check version information: " + e.getMessage());
        }
    }

    /**
     * On the free version, the first install or upgrade that finds no background_audio_upgraded
     * flag turns background audio on and sets the flag, so later upgrades keep the user's choice.
     * The cache directory is deleted on every install or upgrade.
     */
    private void performUpgrade() {
        boolean legacyFullUpgrade = mAppSettings.getBooleanForKey("background_audio_upgraded", false);
        boolean isFree = Utils.isFreeVersion(mAppContext);
        if (isFree && !legacyFullUpgrade) {
            mAppSettings.setBooleanForKey("background_audio_upgraded", true);
            mAppSettings.setBooleanForKey("background_audio", true);
        }

        Utils.fileRemoveDirectory(Utils.getCacheDir(mAppContext));
    }

    //Loads alarms from the assets folder
    private List<SoundScene> loadAlarms() {
        // Parses bundled alarms into type-4 scenes, one per valid sound; a missing or unreadable
        // asset gives an empty list.
        ArrayList<SoundInfoCompat> temp;
        try (InputStream in = mAppContext.getAssets().open("alarms/alarms.plist")) {
            temp = SoundParser.parseScenePropertyList(in);
        } catch (Exception e) {
            Log.e(TAG, "Unable to open alarms.plist: " + e.getMessage());
            temp = new ArrayList<>();
        }

        List<SoundScene> scenes = new ArrayList<>(temp.size());
        SoundInfo sound;
        SoundScene alarm;
        for (int i = 0; i < temp.size(); i++) {
            sound = DBUtils.convertSound(temp.get(i));
            if (sound.valid()) {
                alarm = new SoundScene(sound);
                alarm.type = 4;
                scenes.add(alarm);
            }
        }

        return scenes;
    }

    /**
     * Starts from the music list saved on the device, applies uid remaps, then appends stock
     * entries not already present by equals. Both legacy files are deleted afterward, so the saved
     * list is read only once.
     */
    private List<SoundSceneCompat> loadOldMusic() {
        List<SoundSceneCompat> defaultInstall = DBUtils.loadStockMusic();

        //merge any remote downloaded server scenes
        List<SoundSceneCompat> newScenes = DBUtils.loadScenesFromFile("music");
        checkRemaps(newScenes);
        for (int i = 0; i < defaultInstall.size(); i++) {
            SoundSceneCompat compat = defaultInstall.get(i);
            if (!newScenes.contains(compat)) {
                newScenes.add(compat);
            }
        }

        mAppContext.deleteFile("music.plist");
        mAppContext.deleteFile("music.xml");

        return newScenes;
    }

    /**
     * Same as loadOldMusic for sounds: saved entries first, then stock sounds not yet present,
     * then the legacy files are removed.
     */
    private List<SoundSceneCompat> loadOldSounds() {
        List<SoundSceneCompat> defaultInstall = DBUtils.loadStockSounds();

        int index = 0;

        //merge any remote downloaded server scenes
        List<SoundSceneCompat> newScenes = DBUtils.loadScenesFromFile("sounds");
        checkRemaps(newScenes);

        for (index = 0; index < defaultInstall.size(); index++) {
            SoundSceneCompat compat = defaultInstall.get(index);
            if (!newScenes.contains(compat)) {
                newScenes.add(compat);
            }
        }

        mAppContext.deleteFile("sounds.plist");
        mAppContext.deleteFile("sounds.xml");

        return newScenes;
    }

    /**
     * Mixes have no stock defaults here; mergeInitialGroups seeds stock mixes separately.
     */
    private List<SoundSceneCompat> loadOldMixes() {
        List<SoundSceneCompat> newScenes = DBUtils.loadScenesFromFile("mixes"); //Does not load from defaults
        checkRemaps(newScenes);

        mAppContext.deleteFile("mixes.plist");
        mAppContext.deleteFile("mixes.xml");

        return newScenes;
    }

    private List<SoundSceneCompat> loadOldPlaylist() {
        List<SoundSceneCompat> newScenes = DBUtils.loadScenesFromFile("playlist"); //Does not load from defaults
        checkRemaps(newScenes);

        mAppContext.deleteFile("playlist.plist");
        mAppContext.deleteFile("playlist.xml");

        return newScenes;
    }

    /**
     * Rewrites, in place, any scene uid or sound uid found in mRemapUids; a scene with uid x and
     * remap x→y ends with uid y. Scenes with an empty uid are skipped along with their sounds.
     */
    private void checkRemaps(List<SoundSceneCompat> scenes) {
        if (mRemapUids == null || mRemapUids.size() == 0) { return; }
        if (scenes == null || scenes.size() == 0) { return; }
        SoundSceneCompat scene;
        SoundInfoCompat sound;
        String uid;
        for (int i = 0; i < scenes.size(); i++) {
            scene = scenes.get(i);
            if (scene != null && scene.getUUID().length() != 0) {
                uid = mRemapUids.get(scene.getUUID());
                if (uid != null && uid.length() > 0) {
                    Log.d(TAG, String.format(Locale.US, "Remap: Updating uid for scene: %s from: %s to: %s", scene.getTitle(), scene.getUUID(), uid));
                    scene.setUUID(uid);
                }

                for (int u = 0; u < scene.getSoundCount(); u++) {
                    sound = scene.getSound(u);
                    if (sound != null && sound.getUUID().length() != 0) {
                        uid = mRemapUids.get(sound.getUUID());
                        if (uid != null && uid.length() > 0) {
                            Log.d(TAG, String.format(Locale.US, "Remap: Updating uid for sound: %s from: %s to: %s", sound.getTitle(), sound.getUUID(), uid));
                            sound.setUUID(uid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in init step 4, after step 3 has loaded timers, so default timers are added only when a
     * major upgrade or new install finds no timers at all. An upgrade, but not a new install, also
     * upgrades stats, remaps stats uids and remaps scene uids and filenames.
     */
    private void applyUpgradeSteps() {
        if ((isUpgradedMajor() || isNewInstall()) && mTimerEvents.size() == 0) {
            List<Event> defaults = createDefaultTimers();
            if (defaults.size() > 0) {
                Log.d(TAG, "Adding default timers for major upgrade or new install.");
                mTimerEvents.addAll(defaults);
                saveTimers(null);
            }
        }

        if (isUpgraded()) {
            if (mStatsEngine != null) {
                mStatsEngine.upgrade();
            }

            WhiteNoiseDB.sharedInstance().remapStats(mRemapUids);
            fixUpScenes();
        }
    }

    /**
     * Synchronous install. It stops the scene if it is playing, writes it, inserts it at the top
     * of sounds or mixes depending on isSound, and saves that group. It then merges the group into
     * the active play group when they match, clears cached images for the scene and mixes
     * containing it, and marks scenes changed. A failed write or a missing group returns before
     * any later step.
     */
    public void installScene(final SoundScene scene, boolean playAfterInstall, boolean sendNotification) {
        if (scene == null) { return; }
        ScenePlay p = getPlayItem();
        if (isPlaying() && scene.equals(p.scene())) {
            stopSound();
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        if (!db.putScene(scene)) {
            Log.e(TAG, "Failed to add scene to database.");
            return;
        }

        String groupId = scene.isSound() ? "sounds" : "mixes";
        SceneGroup group = db.getGroup(groupId);
        if (group == null) {
            Log.e(TAG, "Failed to add scene to group.");
            return;
        }

        group.insert(scene, 0);
        group.save();
        db.putGroup(group);

        // The play item holds its own group object, so it is merged to pick up the new scene.
        if (p.group().uid.equals(groupId)) {
            p.group().mergeScenes(group);
        }

        deleteCaches(scene.uid);
        markScenesChanged();

        if (sendNotification) {
            notifyApp("SCENE_ADDED", null);
            notifyApp("REFRESH_VIEWS", null);
        }

        // changeGroup switches to the group and starts the scene, since it differs from what the
        // play item holds.
        if (playAfterInstall) {
            changeGroup(group, scene, true, null);
        }
    }

    /**
     * Asynchronous version of installScene. A failed insert or a missing group is reported to the
     * callback's onTaskFailed.
     */
    public void installSceneAsync(final SoundScene scene, final boolean playAfterInstall, final BackgroundTask.Callback callback) {
        // Same flow as installScene over the async database, but the notifications are always
        // sent. The callback sees failures through onTaskFailed and success posted to the main
        // looper. When playing after install, success comes through changeGroup, which posts it
        // too.
        if (scene == null) { return; }
        final ScenePlay p = getPlayItem();
        if (isPlaying() && scene.equals(p.scene())) {
            stopSound();
        }

        final WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.putScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                // A null or non-positive row id counts as a failed insert.
                if (result == null || result <= 0) {
                    Log.e(TAG, "Failed to add scene to database.");
                    if (callback != null) {
                        callback.onTaskFailed("Failed to add scene to database.");
                    }
                    return;
                }

                final String groupId = scene.isSound() ? "sounds" : "mixes";
                async.getGroups(groupId, new WhiteNoiseDBAsync.DatabaseResultsCallback<SceneGroup>() {
                    @Override
                    public void onCompleted(List<SceneGroup> groups) {
                        SceneGroup group = DBUtils.getGroupFrom(groups, groupId);
                        if (group == null) {
                            Log.e(TAG, "Failed to add scene to group.");
                            if (callback != null) {
                                callback.onTaskFailed("Failed to add scene to group.");
                            }
                            return;
                        }

                        group.insert(scene, 0);
                        group.save();
                        // The group write is not awaited; the in-memory group is used from here
                        // on.
                        async.putGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<>());

                        if (p.group().uid.equals(groupId)) {
                            p.group().mergeScenes(group);
                        }

                        deleteCaches(scene.uid);
                        markScenesChanged();

                        notifyApp("SCENE_ADDED", null);
                        notifyApp("REFRESH_VIEWS", null);

                        if (playAfterInstall) {
                            changeGroup(group, scene, true, callback);
                        }
                        else if (callback != null) {
                            new Handler(Looper.getMainLooper()).post(callback::onTaskCompleted);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as deleteFilesAsync with a plain BackgroundTask.Callback instance as the completion
     * handler.
     */
    public void deleteFiles(SoundScene scene) {
        deleteFilesAsync(scene, new BackgroundTask.Callback());
    }

    /**
     * Deletes, on the calling thread, every file in the data directory whose name contains the
     * scene uid; uid abc matches abc.ogg and mix_abc.png. Files that won't delete are only logged.
     * Cached images are then cleared asynchronously and whenComplete is signalled.
     */
    public void deleteFilesAsync(SoundScene scene, BackgroundTask.Callback whenComplete) {
        if (scene == null) { return; }

        //Search for all files that contain the UID
        String path = Utils.getDataDir(mAppContext);
        File parent = new File(path);
        File[] allMatchingFiles = parent.listFiles((dir, name) -> name.contains(scene.uid));

        if (allMatchingFiles != null) {
            for (File file : allMatchingFiles) {
                if (!file.delete()) {
                    Log.w(TAG, "Failed to remove file: " + file);
                }
            }
        }

        deleteCachesAsync(scene.uid, whenComplete);
    }

    /**
     * Unless engine_ignore_delete_confirm is set, counts where the scene is used and hands engine,
     * scene and settings to DeleteSceneUsageCallback; otherwise it deletes at once.
     */
    public void deleteScene(final SoundScene scene) {
        if (scene == null){
            return;
        }

        AppSettings settings = AppSettings.sharedInstance(mAppContext);
        if (!settings.getBooleanForKey("engine_ignore_delete_confirm", false)) {
            WhiteNoiseDBAsync.sharedInstance().countUsage(scene.uid, new DeleteSceneUsageCallback(this, scene, settings));
        }
        else {
            deleteConfirmed(scene);
        }
    }

    /**
     * Static, package-level route to the private deleteConfirmed for code outside this class.
     */
    static void performDeleteScene(WhiteNoiseEngine engine, SoundScene scene) {
        engine.deleteConfirmed(scene);
    }

    /**
     * Stops playback if the scene is playing or is part of the playing mix, then removes it from
     * the play item. It adds flag 512 and writes the scene back instead of deleting its row, and
     * removes its installed share file. After the write it restarts an interrupted mix, sends
     * SCENE_REMOVED, deletes the files and refreshes views.
     */
    private void deleteConfirmed(final SoundScene scene) {
        if (scene == null){
            return;
        }

        ScenePlay playItem = getPlayItem();
        boolean needToRestartMix = false;
        if (isPlaying() && playItem.valid()) {
            final SoundScene p = playItem.scene();
            if (p.equals(scene)) {
                stopSound(); //Stop current scene from playing
            }
            else if (p.contains(scene.uid)) {
                // Stopping without a notification and releasing the mix lets it be played again
                // after the write, without the deleted sound.
                stopSound(false); //Sound is in mix, stop it.
                p.release();
                needToRestartMix = true;
            }
        }

        playItem.remove(scene); //Removes scene from Playlist item
        scene.addFlag(512);
        WhiteNoiseShare.removeInstalledFile(mAppContext, scene);

        final boolean shouldRestart = needToRestartMix;
        WhiteNoiseDBAsync.sharedInstance().putScene(scene, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                if (shouldRestart) {
                    playSound();
                }

                notifyApp("SCENE_REMOVED", null);
                deleteFilesAsync(scene, new BackgroundTask.Callback() {

                    @Override
                    public void onTaskCompleted() {
                        notifyApp("REFRESH_VIEWS", null);
                    }
                });
            }
        });
    }

    /**
     * The callback runs in every case, at once when the context or uid is missing, so callers can
     * chain on it. Images for the uid are removed first, then those of every type-1 scene that
     * contains the uid.
     */
    public void deleteCachesAsync(final String uid, final BackgroundTask.Callback callback) {
        final Context ctx = AppContext.getApp();
        if (ctx == null || uid == null || uid.length() == 0) {
            if (callback != null) {
                callback.onTaskCompleted();
            }
            return;
        }

        SoundInfoUtils.removeCachedImages(ctx, uid);

        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.getScenesByType(1, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onCompleted(List<SoundScene> results) {
                SoundScene scene;
                for (int i = 0; i < results.size(); i++) {
                    scene = results.get(i);
                    if (scene.contains(uid)) {
                        SoundInfoUtils.removeCachedImages(ctx, scene.uid);
                    }
                }

                if (callback != null) {
                    callback.onTaskCompleted();
                }
            }
        });
    }

    /**
     * Blocking counterpart of deleteCachesAsync without a callback; it reads scenes from the
     * database on the calling thread.
     */
    public void deleteCaches(final String uid) {
        final Context ctx = AppContext.getApp();
        if (ctx == null || uid == null || uid.length() == 0) {
            return;
        }

        SoundInfoUtils.removeCachedImages(ctx, uid);

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> scenes = db.getScenesByType(1);
        SoundScene scene;
        for (int i = 0; i < scenes.size(); i++) {
            scene = scenes.get(i);
            if (scene.contains(uid)) {
                SoundInfoUtils.removeCachedImages(ctx, scene.uid);
            }
        }
    }

    /**
     * Deleting the active group first stops playback and switches to the sounds group with an
     * empty initial uid, so the play item doesn't keep the deleted group.
     */
    public void deleteGroup(final SceneGroup group) {
        if (group == null) { return; }

        if (getPlayItem().group().equals(group)) {
            stopSound();
            changeGroupId("sounds", "", false, null);
        }

        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.delGroup(group, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
            @Override
            public void onCompleted(Long result) {
                notifyApp("REFRESH_VIEWS", null);
            }
        });
    }

    /**
     * Does nothing at the first item. The change goes through changeGroup, which stops playback
     * and restarts it only when playAfterChange is set.
     */
    public void prevScene(boolean playAfterChange) {
        ScenePlay p = getPlayItem();
        if (p.hasPrev()) {
            changeGroup(p.group(), p.getPrev(), playAfterChange, null);
        }
    }

    public void nextScene(boolean playAfterChange) {
        ScenePlay p = getPlayItem();
        if (p.hasNext()) {
            changeGroup(p.group(), p.getNext(), playAfterChange, null);
        }
    }

    /**
     * Compares against the play item. A different group replaces group and scene, stores its uid
     * as engine_active_group for loadLastGroup, and sends CATEGORY_CHANGE. A different scene in
     * the same group updates the scene and saves the group, except for favorites, which exist only
     * as scene flags. The callback is posted to the main looper even when nothing changed.
     */
    public void changeGroup(SceneGroup newGroup, SoundScene initialScene, boolean playAfterChange, final BackgroundTask.Callback callback) {
        ScenePlay p = getPlayItem();

        boolean isNewGroup = newGroup != null && !newGroup.equals(p.group());
        boolean isNewScene = initialScene != null && !initialScene.equals(p.scene());

        //Stop sound if its playing
        if ((isNewGroup || isNewScene) && isPlaying()) {
            // The refresh is skipped when playback restarts right away, since playIfReady sends
            // its own REFRESH_VIEWS.
            stopSound(!playAfterChange);
        }

        //Set new group and set scene to initial scene if available
        if (isNewGroup) {
            String sceneTitle = initialScene != null ? initialScene.name : "(null)";
            Log.d(TAG, String.format(Locale.US, "Switching group to: %s and scene: %s", newGroup.uid, sceneTitle));

            p.set(newGroup, initialScene);
            mAppSettings.setStringForKey("engine_active_group", newGroup.uid);
            notifyApp("CATEGORY_CHANGE", null);
        }
        else if (isNewScene) {
            Log.d(TAG, "Switching scene to: " + initialScene.name);
            p.scene();
            p.set(initialScene);
            if (!p.group().isFavorite()) {
                WhiteNoiseDBAsync.sharedInstance().putGroup(p.group(), new WhiteNoiseDBAsync.DatabaseResultCallback<>());
            }

            notifyApp("REFRESH_VIEWS", null);
        }

        // Starts only if not already playing, so an unchanged group and scene keep playing without
        // a restart.
        if (playAfterChange && !isPlaying()) {
            playSound();
        }

        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onTaskCompleted);
        }
    }

    /**
     * Looks the group up asynchronously and forwards to changeGroup, taking the initial scene by
     * uid from inside it; that is null when the uid is absent. Favorites come from
     * getFavoritesGroup, and a null or empty id means sounds. If no group row comes back,
     * changeGroup isn't called and the callback isn't invoked.
     */
    public void changeGroupId(final String groupId, final String initialUid, final boolean playAfterChange, final BackgroundTask.Callback callback) {
        final WhiteNoiseDBAsync ads = WhiteNoiseDBAsync.sharedInstance();

        //Special case where favorites is saved as a boolean flag
        if ("favorites".equals(groupId)) {
            ads.getFavoritesGroup(new WhiteNoiseDBAsync.DatabaseResultCallback<SceneGroup>() {
                @Override
                public void onCompleted(SceneGroup group) {
                    final SoundScene initialScene = group.getByUid(initialUid);
                    changeGroup(group, initialScene, playAfterChange, callback);
                }
            });
        }
        else {
            String actualGroupId = (groupId == null || groupId.length() == 0) ? "sounds" : groupId;
            ads.getGroups(actualGroupId, new WhiteNoiseDBAsync.DatabaseResultsCallback<SceneGroup>() {
                @Override
                public void onCompleted(List<SceneGroup> groups) {
                    SceneGroup group = groups.size() > 0 ? groups.get(0) : null;
                    if (group != null) {
                        final SoundScene initialScene = group.getByUid(initialUid);
                        changeGroup(group, initialScene, playAfterChange, callback);
                    }
                }
            });
        }
    }

    /**
     * Final play step. It refuses a null, unloaded or fully missing scene by marking the play item
     * stopped and calling stopSound(true). Otherwise it applies pitch, buffer and threading
     * settings, starts the scene and checks the stream count. Once playing, it starts stats for
     * non-alarm plays, silences a managed ringer and sets engine_playing. It then refreshes views,
     * tells the media service to play, schedules keep-alive events and takes a partial wake lock.
     */
    private void playIfReady(SoundScene scene, boolean alarm) {
        ScenePlay p = getPlayItem();
        if (scene == null) {
            Log.e(TAG, "Play failed: Attempted to play invalid scene.");
            p.setPlaying(false);
            stopSound(true);
            return;
        }

        if (!scene.isLoaded()) {
            Log.e(TAG, "Play failed: Attempted to play a scene that has not been loaded.");
            p.setPlaying(false);
            stopSound(true);
            return;
        }

        // When every sound is missing, such as 3 of 3, nothing can play and ERROR_MISSING_SOUNDS
        // is sent; a partly missing scene still plays.
        if (scene.missingCount() == scene.count()) {
            Log.e(TAG, "Play failed: All sounds in scene are missing.");
            p.setPlaying(false);
            stopSound(true);
            notifyApp("ERROR_MISSING_SOUNDS", null);
            return;
        }

        mPlayingScene = scene;
        if (Config.enableEngineVolumes) {
            applyPitch();
        }

        float factor = mAudioEngine.getFadeFactor();
        float maxFade = mAudioEngine.getMaxFadeFactor();
        float pitch = mAudioEngine.getPitch();
        float left = mAudioEngine.getVolumeLeft();
        float right = mAudioEngine.getVolumeRight();

        Log.d(TAG, "Playing sound scene: " + mPlayingScene.name + " Volume L:" + left + " R:" + right + " Pitch:" + pitch + " fade factor:" + factor + " max fade factor:" + maxFade);
        int streams = 0;

        // bufferSize_str3 is stored as a string; the default "2" parses to a factor of 2.
        int buf = Integer.parseInt(mAppSettings.getStringForKey("bufferSize_str3", "2"));
        mAudioEngine.setBufferFactor(buf);

        int threaded = getThreadedPlayback();
        mAudioEngine.setThreadedPlayback(threaded);

        mAlarmActive = alarm;

        // service_simulate_audio_errors forces the zero-stream failure path, so error handling can
        // be exercised without a real audio failure.
        boolean simulate = mAppSettings.getBooleanForKey("service_simulate_audio_errors", false);
        if (simulate) {
            Log.w(TAG, "Simulating total playback failure from debug setting.");
            streams = 0;
        }
        else {
            streams = mAudioEngine.playSoundScene(mPlayingScene, alarm);
        }

        // Total failures are counted, so three consecutive zero-stream plays send
        // ERROR_AUDIO_FAIL. A partial start such as 2 of 3 streams is logged and leaves the count
        // as is; only a full start resets it.
        if (streams == 0) { //Failure to play any audio sources
            p.setPlaying(false);
            System.gc();
            mAudioErrorCount += 1;
            Log.e(TAG, "Failed to initialize playback on one or more sounds! Error count: " + mAudioErrorCount);
            if (mAudioErrorCount >= 3) {
                notifyApp("ERROR_AUDIO_FAIL", null);
            }
        }
        else if (streams != mPlayingScene.count()) {
            Log.e(TAG, String.format(Locale.US, "Failed to play all sounds. Started %d of %d sounds.", streams, mPlayingScene.count()));
        }
        else {
            mAudioErrorCount = 0;
        }

        // Returns before any side effect when the engine reports not playing, so a failed start
        // takes no wake lock and leaves the ringer alone.
        if (!isPlaying()) {
            Log.e(TAG, "Failed to start playback of scene: " + mPlayingScene.name + " (" + mPlayingScene.uid + ")");
            return;
        }

        if (!alarm && Config.useStats) {
            mStatsEngine.start(mPlayingScene);
        }

        if (mAutoManageRinger) {
            Log.d(TAG, "Silencing ringer because playback has started.");
            silenceRingerIfNeeded();
        }

        mAppSettings.setBooleanForKey("engine_playing", true);
        notifyApp("REFRESH_VIEWS", null);

        final String action = mAppContext.getPackageName() + ".ACTION_PLAY";
        SimpleServiceUtils.sendAction(mAppContext, action, true);

        TMAnalytics.scheduleKeepAliveEvents();

        WakeLockHelper.acquirePartialLock(mAppContext);
    }

    /**
     * A missing setting gives "0" and so 0. Only a stored value that won't parse, such as "abc",
     * falls back to 2.
     */
    private int getThreadedPlayback() {
        int threaded = 2; //Used when the setting can't be parsed
        try {
            threaded = Integer.parseInt(mAppSettings.getStringForKey("threadedPlayback2", "0"));
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to look up threaded playback setting: " + e.getMessage());
        }

        return threaded;
    }

    /**
     * Passes a native -1..1 balance straight through.
     */
    public void setBalance(final float balance) {
        if (mAudioEngine != null) {
            mAudioEngine.setBalance(balance);
        }
    }
    /**
     * Converts an app 0..100 balance, so 25 becomes -0.5. It applies only with the native engine
     * and otherwise does nothing; setVolume(int, int) handles both engines.
     */
    public void setBalance(final int balance) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                float b = appAudioValueToNative(balance);
                mAudioEngine.setBalance(b);
            }
        }
    }

    /**
     * Takes a 0..1 volume and applies it only with the native engine.
     */
    public void setVolume(final float volume) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(volume);
            } else {
                Log.d(TAG, "Method setVolume(float) is only supported with native engine.");
            }
        }
    }

    /** @see WhiteNoiseEngine#setVolume(int, int) */
    public void setVolume(final int appValue) {
        // Maps 0..100 to 0..1 by dividing, so 80 gives 0.8; like setVolume(float) it has no effect
        // off the native engine.
        setVolume(appValue / 100.0f);
    }

    /**
     * With the native engine, volume is divided by 100 and balance mapped to -1..1, so (80, 50)
     * gives 0.8 and 0.0. Otherwise AudioThread turns the pair into left and right levels applied
     * as a stereo volume.
     */
    public void setVolume(final int appVolume, final int appBalance) {
        if (mAudioEngine != null) {
            if (mAudioEngine.shouldUseNativeEngine()) {
                mAudioEngine.setVolume(appVolume / 100.0f);
                mAudioEngine.setBalance(appAudioValueToNative(appBalance));
            } else {
                float[] leftAndRight = AudioThread.calculateVolumeLevels(appVolume, appBalance);
                mAudioEngine.setStereoVolume(leftAndRight[0], leftAndRight[1]);
            }
        }
    }

    public void setPitch(final float pitch) {
        if (mAudioEngine != null) {
            mAudioEngine.setPitch(pitch);
        }
    }

    /**
     * App 50 is native 0.0; 60 gives 0.2 and 40 gives -0.2.
     */
    public void setPitch(final int appValue) {
        if (mAudioEngine != null) {
            float p = appAudioValueToNative(appValue);
            mAudioEngine.setPitch(p);
        }
    }

    public int getMaxSoundsPerMix() {
        return WhiteNoiseEngine.Config.maxSoundsPerMix;
    }

    public int getMaxPlaylistItems() {
        return WhiteNoiseEngine.Config.maxPlaylistItems;
    }

    public int getMaxMixes() {
        return WhiteNoiseEngine.Config.maxMixes;
    }

    /**
     * Short description of the next active scheduled event, in 24-hour form when the device uses
     * it; empty when there is none.
     */
    public String getNextEventStatusMessage() {
        if (mScheduler == null) {
            return "";
        }

        final Event next = mScheduler.getNextEventWithActive(true);
        if (next != null) {
            return next.getShortDescription(Utils.is24HourTime(mAppContext));
        }

        return "";
    }

    /**
     * Removes the event from the in-memory list and deletes its timer row by uid. It does not
     * unschedule the event, so dismissAlarm and snoozeAlarm unschedule first.
     */
    public boolean removeEvent(Event event) {
        boolean removed = mTimerEvents.remove(event);
        if (removed) {
            WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
            db.delTimerById(event.getUid());
            Collections.sort(mTimerEvents);
        }

        return removed;
    }

    public List<Event> getScheduledTimerEvents() {
        if (mScheduler == null) {
            return new ArrayList<>();
        }
        return mScheduler.getEventsWithTag(1);
    }

    /**
     * Returns the first scheduled tag-1 alarm (action 3) that has triggered, or null before
     * initialization completes.
     */
    public Event getActiveAlarmEvent() {
        if (!isInitialized()) { return null; }
        List<Event> events = mScheduler.getEventsWithTag(1);
        Event event;
        for (int i = 0; i < events.size(); i++) {
            event = events.get(i);
            NSDictionary info = event.getEventExtras();
            if (DictionaryObject.getIntForKey(info, "eventAction", 0) == 3) {
                if (event.hasTriggered()) {
                    return event;
                }
            }
        }

        return null;
    }

    public void removeActiveAlarmEvents() {
        removeActiveAlarmsExcluding(null);
    }

    public void removeAllEvents() {
        if (mScheduler == null) { return; }
        Log.d(TAG, "Killing all timers.");
        mScheduler.removeAllEvents();
    }

    /**
     * Unschedules every triggered tag-1 alarm except ignore, compared by reference; null removes
     * them all. processTimerEvent uses it to keep only the newest alarm active.
     */
    private void removeActiveAlarmsExcluding(Event ignore) {
        if (!isInitialized()) { return; }
        List<Event> events = mScheduler.getEventsWithTag(1);
        Event event;
        for (int i = 0; i < events.size(); i++) {
            event = events.get(i);
            NSDictionary info = event.getEventExtras();
            if (DictionaryObject.getIntForKey(info, "eventAction", 0) == 3) {
                if (event.hasTriggered() && ignore != event) {
                    Log.d(TAG, "Removing active event: " + event);
                    mScheduler.removeEvent(event);
                }
            }
        }
    }

    /**
     * True for any scheduled tag-1 event, triggered or not; stopSound and end-fire use it to
     * decide whether silence keeps playing.
     */
    public boolean hasScheduledTimerEvents() {
        if (mScheduler == null) {
            return false;
        }
        return mScheduler.getEventsWithTag(1).size() > 0;
    }

    /**
     * Looks only for untriggered stop (1) and stop-and-exit (2) events.
     */
    public boolean hasScheduledSoundTimerEvents() {
        if (mScheduler == null) {
            return false;
        }
        List<Event> events = mScheduler.getEventsWithTag(1);
        Event event;
        for (int i = 0; i < events.size(); i++) {
            event = events.get(i);
            NSDictionary info = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(info, "eventAction", 0);
            if (action == 2 || action == 1) {
                if (!event.hasTriggered()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Looks only for untriggered events with action 3 or 4.
     */
    public boolean hasScheduledAlarmTimerEvents() {
        if (mScheduler == null) {
            return false;
        }
        List<Event> events = mScheduler.getEventsWithTag(1);
        Event event;
        for (int i = 0; i < events.size(); i++) {
            event = events.get(i);
            NSDictionary info = event.getEventExtras();
            int action = DictionaryObject.getIntForKey(info, "eventAction", 0);
            if (action == 3 || action == 4) {
                if (!event.hasTriggered()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void scheduleEvent(Event event) {
        if (mScheduler == null) {
            Log.e(TAG, "Attempted to schedule event after scheduler has been destroyed");
            return;
        }
        mScheduler.addEvent(event);
    }

    public void unscheduleEvent(Event event) {
        if (mScheduler == null) {
            Log.e(TAG, "Attempted to remove event after scheduler has been destroyed");
            return;
        }
        mScheduler.removeEvent(event);
    }

    /**
     * Checks timers with validateTimers and, if any were rewritten, sets event_reset and saves all
     * timers. It then schedules every timer that wants scheduling and isn't already in the
     * scheduler. Returns true only when at least one was added, so it returns false when all were
     * already scheduled.
     */
    public boolean validateAndScheduleTimers() {
        int added = 0;
        Event e;

        if (hasTimerEvents()) {
            Log.d(TAG, "Validating and scheduling timer events...");
            if (validateTimers()) {
                Log.d(TAG, "Engine has reset a timer event.");
                mAppSettings.setBooleanForKey("event_reset", true);
                saveTimers(null);
            }

            List<Event> timers = getTimerEvents();
            for (int i = 0; i < timers.size(); i++) {
                e = timers.get(i);

                if (e.shouldAddToScheduler()) {
                    boolean exists = isEventScheduled(e);
                    if (!exists) {
                        scheduleEvent(e);
                        added += 1;
                    }
                }
            }

            Log.d(TAG, "Scheduled " + added + " event(s).");
        }

        return added > 0;
    }

    /**
     * Play-sound and play-mix events whose target scene is gone become default alarms: action 3,
     * the fixed alarm sound, pre-alert 30 and post-alert 3600; these set the return flag. Valid
     * alarms get preAlert set to eventFade, so fade 60 with preAlert 30 gives preAlert 60, and an
     * empty sound id is reset to the default. These in-place edits do not set the flag.
     */
    public boolean validateTimers() {
        boolean fixed = false;
        List<Event> timerList = getTimerEvents();

        for (Event e : timerList) {
            NSDictionary info = e.getEventExtras();
            NSDictionary data = e.getDictionary();

            if (!isEventValid(e)) {
                info.put("eventAction", 3);
                info.put("eventAlarmType", 0);
                info.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                info.put("eventMusicTitle", "Digital Alarm");
                data.put("name", mAppContext.getString(R.string.event_sound_alarm));
                data.put("preAlert", 30);
                data.put("postAlert", 60 * 60);
                fixed = true;
            } else {
                int action = DictionaryObject.getIntForKey(info, "eventAction", 3);
                if (action == 3) {
                    int alertTime = DictionaryObject.getIntForKey(data, "preAlert", 0);
                    int fadeTime = DictionaryObject.getIntForKey(info, "eventFade", 0);
                    if (fadeTime != alertTime) {
                        Log.d(TAG, "Upgraded preAlert time to match fade time for " + "WhiteNoiseDefs.Event.ALARM (" + fadeTime + ").");
                        data.put("preAlert", fadeTime);
                    }

                    String sound = DictionaryObject.getStringForKey(info, "eventSoundId");
                    if (sound == null || sound.length() == 0) {
                        Log.d(TAG, "Resetting event to use default alarm. Old alarm sound unavailable.");
                        info.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                        info.put("eventMusicTitle", "Digital Alarm");
                    }
                }
            }
        }

        return fixed;
    }

    /**
     * Starts the scheduler's update timer only when it has events.
     */
    public void startEventUpdateTimer() {
        if (mScheduler == null) { return; }
        if (mScheduler.hasEvents()) {
            Log.d(TAG, "Starting event update timers.");
            mScheduler.startUpdateTimer();
        }
    }

    public void stopEventUpdateTimer() {
        if (mScheduler == null) { return; }
        Log.d(TAG, "Stopping event update timers.");
        mScheduler.stopUpdateTimer();
    }

    public void stopEffects() {
        if (mAudioEngine != null) {
            mAudioEngine.stopEffects();
        }
    }

    /**
     * Acts only on alarm events (action 3). Music alarms (type 2) play music by uid and fall back
     * to the bundled backup alarm when the uid is empty or playMusic fails. Other types look up
     * the scene by uid, using the fixed alarm uid when empty, and play it as an alarm.
     */
    public void playAlarmForEvent(Event event) {
        if (event == null) { return; }
        if (DictionaryObject.getIntForKey(event.getEventExtras(), "eventAction", -1) != 3) { return; }

        int alarmType = DictionaryObject.getIntForKey(event.getEventExtras(), "eventAlarmType", -1);
        String uid = DictionaryObject.getStringForKey(event.getEventExtras(), "eventSoundId");

        if (alarmType == 2) { //Music alarm
            if (uid == null || uid.length() == 0) {
                Log.e(TAG, "Failed to play music content for alarm: " + uid);
                playBackupAlarm();
                return;
            }

            if (!mAudioEngine.playMusic(uid)) {
                Log.e(TAG, "Failed to play music content for alarm: " + uid);
                playBackupAlarm();
            }

            // The flag is set even when playMusic failed, so the backup alarm started above still
            // counts as the active alarm.
            mAlarmActive = true;
            Log.d(TAG, "Playing music content for alarm: " + uid);
        }
        else {
            if (uid == null || uid.length() == 0) {
                uid = "182fe2e0d4477d8cbcdacd14d3cdf758";
            }

            final String finalUid = uid;
            WhiteNoiseDBAsync.sharedInstance().getScenes(finalUid, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
                @Override
                public void onCompleted(List<SoundScene> results) {
                    SoundScene scene = results.size() > 0 ? results.get(0) : null;

                    if (scene == null) {
                        Log.e(TAG, "Failed to play alarm. No alarm scenes found with uid: " + finalUid);
                        playBackupAlarm();
                    }
                    else {
                        float volume = mAudioEngine.getScaledVolume();
                        Log.d(TAG, "Playing alarm with uid: " + finalUid + " Volume: " + volume);
                        playSoundScene(scene, true);
                    }
                }
            });
        }
    }

    /**
     * Plays the fixed alarm scene as an alarm; when the database lacks it, nothing plays and only
     * an error is logged.
     */
    public void playBackupAlarm() {
        if (!isInitialized()) { return; }
        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.getScenes("182fe2e0d4477d8cbcdacd14d3cdf758", new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
            @Override
            public void onCompleted(List<SoundScene> results) {
                SoundScene scene = results.size() > 0 ? results.get(0) : null;

                if (scene == null) {
                    Log.e(TAG, "Failed to play backup alarm. No alarm scenes found with uid: 182fe2e0d4477d8cbcdacd14d3cdf758");
                    return;
                }

                Log.d(TAG, "Playing backup alarm with uid: 182fe2e0d4477d8cbcdacd14d3cdf758 Volume: " + mAudioEngine.getScaledVolume());
                playSoundScene(scene, true);
            }
        });
    }

    /**
     * Only play-sound (4) and play-mix (5) events are checked: a scene with eventSoundId must
     * exist in the database, and a null id is looked up as an empty string. Every other action
     * counts as valid. The lookup is synchronous.
     */
    public boolean isEventValid(Event event) {
        NSDictionary info = event.getEventExtras();
        int action = DictionaryObject.getIntForKey(info, "eventAction", 0);
        if (action != 4 && action != 5) {
            return true;
        }

        String uid = DictionaryObject.getStringForKey(info, "eventSoundId");
        if (uid == null) {
            uid = "";
        }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        return db.getScenes(uid).size() > 0;
    }

    public boolean isMarketInstalled() {
        return Utils.isMarketInstalled(mAppContext);
    }

    /**
     * True when the market package is installed at version 19 or later.
     */
    public boolean isMarketVersionSupportingUploads() {
        String packageName = Utils.getMarketPackageName();
        return Utils.isInstalledAtLeastVersion(mAppContext, packageName, 19);
    }

    /**
     * Logged in means a non-empty token and a login type that is present and not guest, in any
     * letter case.
     */
    public boolean isMarketUserLoggedIn() {
        MarketDataHelper market = MarketDataReader.getLoginData();
        String loginType = market.getString("loginType");
        String token = market.getString("token");

        if (token == null || token.length() <= 0) { return false; }
        if (loginType == null || loginType.equalsIgnoreCase("guest")) { return false; }

        return true;
    }

    /**
     * Uploads stay off unless remote config sets share_disabled to false, since a missing value
     * defaults to disabled.
     */
    public boolean isMarketUploadEnabled() {
        RemoteConfigHelper firebase = RemoteConfigHelper.sharedInstance(mAppContext);
        boolean uploadsDisabled = firebase.boolForKey("share_disabled", true);
        return !uploadsDisabled;
    }

    /**
     * A non-positive limit means unlimited. Otherwise the playlist group must exist and hold fewer
     * items than the limit, so a limit of 20 with 20 items returns false.
     */
    public boolean canCreatePlaylist() {
        if (Config.maxPlaylistItems <= 0) { return true; }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        SceneGroup group = db.getGroup("playlist");
        if (group == null) {
            return false;
        }

        return group.size() < Config.maxPlaylistItems;
    }

    /**
     * Counts type-1 scenes against Config.maxMixes: a limit of 5 with 4 mixes still allows one
     * more.
     */
    public boolean canCreateMix() {
        if (Config.maxMixes <= 0) { return true; }

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        List<SoundScene> mixes = db.getScenesByType(1);
        return mixes.size() < Config.maxMixes;
    }

    /**
     * The scene must first pass SoundInfoUtils.canUploadScene. Admins may then upload anything;
     * others may upload only mixes (type 1) or sounds (type 0), as their account allows.
     */
    public boolean canMarketUserUploadScene(SoundScene scene) {
        if (!SoundInfoUtils.canUploadScene(mAppContext, scene)) {
            return false;
        }

        MarketDataHelper market = MarketDataReader.getLoginData();
        int sceneType = scene.type;

        boolean isAdmin  = market.isAdmin();
        boolean allowMix = market.isUploadMixEnabled();
        boolean allowSound = market.isUploadSoundEnabled();

        return isAdmin || (sceneType == 1 && allowMix) || (sceneType == 0 && allowSound);
    }

    /**
     * Returns 0 once destroy has released the audio engine.
     */
    public double getCurrentTimeForStream(int streamType) {
        if (mAudioEngine != null) {
            return mAudioEngine.getCurrentTime(streamType);
        } else {
            return 0.0f;
        }
    }

    public double getDurationForStream(int streamType) {
        if (mAudioEngine != null) {
            return mAudioEngine.getDuration(streamType);
        } else {
            return 0.0f;
        }
    }

    public float getStreamCurrentX(int streamType) {
        if (mAudioEngine == null) {
            return 0.0f;
        } else {
            return mAudioEngine.getCurrentX(streamType);
        }
    }

    public float getStreamCurrentY(int streamType) {
        if (mAudioEngine == null) {
            return 0.0f;
        } else {
            return mAudioEngine.getCurrentY(streamType);
        }
    }

    /**
     * Pushes the last played scene's per-sound settings to the audio engine again; nothing happens
     * before any scene has played.
     */
    public void applyStreams() {
        if (mPlayingScene != null) {
            mAudioEngine.applySoundSettings(mPlayingScene);
        }
    }

    /**
     * Drives a playing playlist from its tag-2 event: fade down before the event fires, advance to
     * the next item when it fires, fade back up afterwards, and restore full level when it ends.
     */
    private void processPlaylistEvent(Event event_, int state) {
        ScenePlay p;
        boolean loop;

        switch(state){
            case 0: //Pre-fire
                // The factor is (10 + t) / 10 with t = getTimeLeftToPreFire, capped by the max
                // fade factor; t = -4 gives 0.6.
                setFadeFactorWithTimeLeft(10 + event_.getTimeLeftToPreFire(), 10); //Ten second fade from last 10 seconds
                break;

            case 1: //Fired
                loop = false;
                p = getPlayItem();

                //Ignore if not sure what is playing
                if (!isPlaying() || p.group().type != 3) {
                    if (mScheduler != null) {
                        mScheduler.removeAllEventsWithTag(2);
                    }

                    return;
                }

                loop = mAppSettings.getBooleanForKey("loop_playlist", false);

                int nextIndex = p.getNextIndex();
                // With loop_playlist on, running past the end wraps to index 0. Otherwise a
                // negative or out-of-range index stops playback, which also clears playlist events
                // because the working flag is off.
                if (nextIndex < 0 && loop) { //At end of playlist. Reset.
                    nextIndex = 0; //Reset play item back to beginning of items
                }

                if (nextIndex < 0 || nextIndex >= p.size()) { //Can't get next event, quit playback
                    mPlaylistWorking = false;
                    stopSound();
                }
                else {
                    // The flag keeps stopSound from removing playlist events, and playSound then
                    // schedules the event for the new item because the group is still a playlist.
                    mPlaylistWorking = true;
                    stopSound();
                    p.set(p.get(nextIndex));
                    playSound();
                    mPlaylistWorking = false;
                }

                notifyApp("REFRESH_VIEWS", null);

                break;

            case 2: //Post-fire
                // The fade back up is (10 - t) / 10 with t = getTimeLeftToComplete, so t = 7 gives
                // 0.3.
                setFadeFactorWithTimeLeft(10 - event_.getTimeLeftToComplete(), 10);
                break;

            case 3: //End fire
                p = getPlayItem();
                // Full level is restored when the playlist is no longer active or the event had no
                // post-alert.
                if (p.group().type != 3 || event_.getPostAlert() == 0) {
                    if (mAudioEngine != null) {
                        mAudioEngine.setFadeFactor(mAudioEngine.getMaxFadeFactor());
                    }
                }
                break;
        }
    }

    /**
     * Handles tag-1 user timers by action (1 stop, 2 stop and exit, 3 alarm, 4 play sound, 5 play
     * mix, 6 play playlist) and by scheduler state. Volume fades down before an event fires and
     * back up after it.
     */
    private void processTimerEvent(Event event_, int state) {
        NSDictionary eventInfo = event_.getEventExtras();
        final int action = DictionaryObject.getIntForKey(eventInfo, "eventAction", 0);

        switch(state) {
            // While idle, state 4 starts the engine's silence playback; end-fire stops it once no
            // timers remain scheduled.
            case 4:
                if (!isPlaying()) {
                    if (mAudioEngine != null) {
                        mAudioEngine.playSilence();
                    }
                }

                break;

            case 0: //Pre-fire
                if (action == 2 || action == 1 || action == 4 || action == 5 || action == 6 || action == 3) {
                    int fadeTime = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);
                    if (fadeTime != 0) {
                        // The factor is time left over fade time, so 30 s left with eventFade 60
                        // gives 0.5. Lowering the max factor as well keeps other volume changes
                        // from overriding the fade. A fade time of 0 skips this, and
                        // setFadeFactorWithTimeLeft then uses 1.0.
                        float fadeFactor = (event_.getTimeLeftToFire()) / ((float) fadeTime);
                        if (mAudioEngine != null) {
                            if (fadeFactor < mAudioEngine.getMaxFadeFactor()) {
                                mAudioEngine.setMaxFadeFactor(fadeFactor);
                            }
                        }
                    }

                    setFadeFactorWithTimeLeft(event_.getTimeLeftToFire(), fadeTime);
                }

                break;

            case 1: //Fired
                if (action == 1) { //Stop
                    stopSound();

                    notifyApp("REFRESH_VIEWS", null);
                } else if (action == 2) { //Stop and exit
                    stopSound();
                    getEventScheduler().removeEvent(event_);

                    notifyApp("EXIT_APP", null);
                } else if (action == 3) { //Alarm
                    // A newer alarm replaces an older active one: other triggered alarms are
                    // removed and this event is kept.
                    if (mAlarmActive) { //Only allow one alarm at a time.
                        removeActiveAlarmsExcluding(event_);
                        mAlarmActive = false;
                    }

                    stopSound();
                    resetFadeFactor();

                    // With a fade the alarm starts silent and post-fire raises it; with eventFade
                    // 0 it starts at full level.
                    int fadeTime = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);
                    if (mAudioEngine != null) {
                        if (fadeTime != 0) {
                            mAudioEngine.setFadeFactor(0.0f); // Fade at start of sound
                        } else {
                            mAudioEngine.setFadeFactor(1.0f); // No Fade, full volume at start of sound
                        }
                    }

                    playAlarmForEvent(event_);
                    notifyAlarmReceiver(event_);
                } else if (action == 4 || action == 5) { //Play sound or mix
                    stopSound();
                    if (mAudioEngine != null) {
                        int fadeTime = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);
                        if (fadeTime != 0) {
                            mAudioEngine.setFadeFactor(0.0f); // Fade at start of sound
                        } else {
                            mAudioEngine.setFadeFactor(1.0f); // No Fade, full volume at start of sound
                        }
                    }

                    // A valid target plays via changeGroupId in sounds (action 4) or mixes (action
                    // 5). An invalid one turns this event into a default alarm in place, with
                    // post-alert 3600, and plays the backup alarm instead.
                    if (isEventValid(event_)) {
                        String uid = DictionaryObject.getStringForKey(eventInfo, "eventSoundId");
                        if (uid == null) {
                            uid = "";
                        }

                        final String finalUid = uid;
                        WhiteNoiseDBAsync.sharedInstance().getScenes(finalUid, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundScene>() {
                            @Override
                            public void onCompleted(List<SoundScene> results) {
                                SoundScene scene = results.size() > 0 ? results.get(0) : null;
                                if (scene != null) {
                                    String groupId = "sounds";
                                    if (action == 5) {
                                        groupId = "mixes";
                                    }

                                    changeGroupId(groupId, scene.uid, true, null);
                                } else {
                                    Log.e(TAG, "Event triggered, but no scene was found for play sound / mix event!");
                                    resetFadeFactor();
                                }
                            }
                        });

                    } else {
                        eventInfo.put("eventAction", 3);
                        eventInfo.put("eventAlarmType", 0);
                        eventInfo.put("eventSoundId", "182fe2e0d4477d8cbcdacd14d3cdf758");
                        eventInfo.put("eventMusicTitle", "Digital Alarm");

                        NSDictionary event = event_.getDictionary();
                        event.put("postAlert", 60 * 60);
                        event.put("name", mAppContext.getString(R.string.event_sound_alarm));
                        playBackupAlarm();
                        notifyAlarmReceiver(event_);
                    }

                    notifyApp("REFRESH_VIEWS", null);
                } else if (action == 6) { //Play playlist
                    stopSound();
                    if (mAudioEngine != null) {
                        int fadeTime = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);
                        if (fadeTime != 0) {
                            mAudioEngine.setFadeFactor(0.0f); // Fade at start
                        } else {
                            mAudioEngine.setFadeFactor(1.0f); // No Fade, full volume at start
                        }
                    }

                    // Starts the playlist group with no initial scene; a missing or empty playlist
                    // only logs an error.
                    WhiteNoiseDBAsync.sharedInstance().getGroups("playlist", new WhiteNoiseDBAsync.DatabaseResultsCallback<SceneGroup>() {
                        @Override
                        public void onCompleted(List<SceneGroup> results) {
                            SceneGroup group = DBUtils.getGroupFrom(results, "playlist");
                            if (group == null) {
                                Log.e(TAG, "Failed to find playlist with id playlist in database.");
                            }
                            else if (group.size() == 0) {
                                Log.e(TAG, "Playlist with id " + group.uid + " contains no playable sounds.");
                            }
                            else {
                                changeGroup(group, null, true, null);
                            }
                        }
                    });
                }

                break;

            case 2: //Post-fire
                if (action == 3 || action == 4 || action == 5 || action == 6) {
                    //Restart Alarm, if it is not playing
                    if (action == 3) {
                        int alarmType = DictionaryObject.getIntForKey(eventInfo, "eventAlarmType", 0);
                        if (alarmType == 2) {
                            // A music player state of -1 (released) or -2 (none, as after a failed
                            // track) with no alarm playing means the music alarm failed, so the
                            // bundled backup alarm is used instead.
                            int musicState = mAudioEngine == null ? -1 : mAudioEngine.getMusicPlayerState();
                            if (musicState < 0 && !isAlarmPlaying()) { //Music Player is not playing an alarm, play backup alarm
                                Log.d(TAG, "Detected that music is not playing during music alarm post-fire. Playing default alarm.");
                                playBackupAlarm();
                            }
                        } else if (event_.isRunning() && !isAlarmPlaying()) { //Sound is stopped, restart default alarm.
                            Log.d(TAG, "Detected that alarm is not playing during alarm post-fire. Playing default alarm.");
                            playBackupAlarm();
                        }
                    }

                    if (isPlaying() || isMusicPlaying()) {
                        int fadeTime = DictionaryObject.getIntForKey(eventInfo, "eventFade", 30);
                        // Fades up from the negated time left to fire, so -t = 15 with eventFade
                        // 30 gives 0.5. It reaches the max factor as -t reaches the fade time.
                        setFadeFactorWithTimeLeft(-event_.getTimeLeftToFire(), fadeTime); //Fade up from negative until zero comes along
                    }
                }

                break;

            case 3: //End fire
                // Ends an alarm that is still sounding when its post-alert window closes, and
                // sends ALARM_STOP.
                if (action == 3) {
                    if (mAlarmActive) {
                        mAlarmActive = false;
                        stopSound();
                        notifyApp("ALARM_STOP", null);
                    }
                }

                // Triggered events put repeating clock timers back in the scheduler and clear any
                // leftover fade.
                if (event_.hasTriggered()) {
                    refreshClockTimers();
                    resetFadeFactor();
                }

                if (!hasScheduledTimerEvents()) { //No scheduled timers, stop playing 'silence'
                    if (mAudioEngine != null) {
                        mAudioEngine.stopSilence();
                    }
                }

                break;
        }
    }

    /**
     * Events arriving before initialization completes are dropped, not queued. After handling,
     * every update of any tag is sent as EVENT_SCHEDULER_UPDATE carrying the state and the event.
     */
    @Override
    public void eventSchedulerUpdated(Event event, int state) {
        if (!isInitialized()) {
            Log.w(TAG, "Ignoring event update while engine is initializing!");
            return;
        }

        Log.d(TAG, event.getDescription() + " state: " + EventScheduler.getStringForEventState(state));

        if (event.getTag() == 2) {
            processPlaylistEvent(event, state);
        }
        else if (event.getTag() == 1){
            processTimerEvent(event, state);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("eventState", state);
        bundle.putParcelable("com.zenvira.whitenoise.library.events.Event", event);
        notifyApp("EVENT_SCHEDULER_UPDATE", bundle);
    }

    /**
     * Persists scheduler-made changes to tag-1 timers so they survive restarts; snooze events are
     * never stored.
     */
    @Override
    public void eventSchedulerDidChangeEvent(final Event event) {
        if (event.getTag() == 1 && !event.isSnoozeEvent()) {
            final WNTimerData info = DBUtils.convertTimer(event);
            WhiteNoiseDBAsync.sharedInstance().putTimer(info, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long result) {
                    Log.d(TAG, "Saved timer to database: " + event.getDescription());
                }
            });
        }
    }

    /**
     * Merges every non-snooze timer that converts to valid WNTimerData into the database.
     * whenFinished runs after the write, or at once on the caller's thread when there is nothing
     * to save.
     */
    public void saveTimers(final BackgroundTask.Callback whenFinished) {
        ArrayList<WNTimerData> list = new ArrayList<>(mTimerEvents.size());
        for (Event e : mTimerEvents) {
            if (e.isSnoozeEvent()) { continue; }
            WNTimerData timer = DBUtils.convertTimer(e);
            if (timer.valid()) {
                list.add(timer);
            }
        }

        if (list.size() > 0) {
            WhiteNoiseDBAsync.sharedInstance().mergeTimers(list, new WhiteNoiseDBAsync.DatabaseResultCallback<Long>() {
                @Override
                public void onCompleted(Long result) {
                    if (whenFinished != null) {
                        whenFinished.onTaskCompleted();
                    }
                }
            });
        }
        else if (whenFinished != null) {
            whenFinished.onTaskCompleted();
        }
    }

    public float getNativePitch() {
        if (mAudioEngine != null) {
            return mAudioEngine.getPitch();
        }
        return 0.0f;
    }

    public float getNativeVolume() {
        if (mAudioEngine != null) {
            return mAudioEngine.getVolume();
        }
        return 0.0f;
    }

    /**
     * Schedules a tag-2 event lasting the current item's playDuration, clamped to 600 when outside
     * 60..86400, so 30 becomes 600 and 3600 stays. Mid-list the event is named after the next item
     * with post-alert 10. At the end it is named end_of_playlist, with post-alert 10 when looping
     * and 0 otherwise. Pre-alert is 11 in both cases.
     */
    private void scheduleNextPlaylistEvent() {
        if (mScheduler == null) {
            Log.e(TAG, "Attempted to schedule next playlist event after scheduler has been destroyed");
            return;
        }
        boolean loop;
        ScenePlay p = getPlayItem();
        if (p.group().type != 3) {
            Log.w(TAG, "Skipping scheduling nextPlayListEvent, not Playlist category.");
            return;
        }

        if (p.scene() == null) {
            Log.d(TAG, "Scheduling playlist event failed to retrieve the active scene.");
            return;
        }

        int duration = p.scene().playDuration;
        if (duration < 60 || duration > 86400) {
            duration = 600;
        }

        int index = p.getCurrentIndex();
        int nextIndex = p.getNextIndex();

        Event event;
        String nextTitle;
        if (nextIndex < 0 || nextIndex >= p.size()) { //At end of playlist.
            // An out-of-range index that is neither -1 nor following the last item leaves nothing
            // scheduled.
            if (nextIndex == -1 || index == p.size() - 1) {
                loop = mAppSettings.getBooleanForKey("loop_playlist", false);
                int postAlert = loop ? 0x0A : 0x00;
                nextTitle = mAppContext.getString(R.string.end_of_playlist);
                event = new Event(duration, nextTitle, 2, 11, postAlert);
                mScheduler.addEvent(event);
            } else {
                Log.d(TAG, "Unable to determine the next playlist event.");
            }
        }
        else {
            SoundScene nextItem = p.getNext();
            nextTitle = nextItem.name;

            event = new Event(duration, nextTitle, 2, 11, 0x0A);
            mScheduler.addEvent(event);
        }
    }

    public boolean isEventScheduled(Event event) {
        if (mScheduler == null) {
            return false;
        }
        return mScheduler.hasEvent(event);
    }

    public boolean isEffectPlaying(int resId) {
        return mAudioEngine != null && mAudioEngine.isEffectPlaying(resId);
    }

    public void playSoundEffect(String idx) {
        if (!isInitialized()) { return; }
        if (mAudioEngine != null) {
            mAudioEngine.playSoundEffect(idx);
        }
    }

    /**
     * True only while audio is actually playing and that playback was started as an alarm.
     */
    public boolean isAlarmPlaying() {
        return (isPlaying() || isMusicPlaying()) && mAlarmActive;
    }

    /**
     * Unschedules the alarm; a snooze is also removed from the timer list, since each snooze is
     * used once. Without an event, every triggered alarm is cancelled. Playback stops either way.
     */
    public void dismissAlarm(Event event) {
        Log.d(TAG, "Dismissing alarm.");

        if (event != null) {
            unscheduleEvent(event);

            if (event.isSnoozeEvent()) { //Remove snooze after its used
                removeEvent(event);
            }
        } else {
            Log.e(TAG, "Alarm event couldn't be found! Cancelling all active alarms.");
            removeActiveAlarmEvents();
        }

        stopSound();
        Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
    }

    /**
     * Replaces the alarm with a one-off snooze event at now plus the given minutes, using 5 when 0
     * or less. It copies the alarm's pre- and post-alerts, fade, type, sound and title, or uses
     * defaults when the event is null. A 5-minute snooze at 23:58 gives an event for 0:03. The
     * snooze joins the timer list and scheduler but is never saved, and playImmediately restarts
     * playback.
     */
    public void snoozeAlarm(Event event, int minutes, boolean playImmediately) {
        int event_minutes = minutes;

        if (event_minutes <= 0) {
            event_minutes = 5;
        }

        Log.d(TAG, "Snoozing alarm for " + event_minutes + " minute(s)");

        final int preAlert;
        final int postAlert;
        final int eventFade;
        final int alarmType;
        final String alarmSound;
        final String alarmTitle;

        if (event != null) {
            unscheduleEvent(event);

            if (event.isSnoozeEvent()) { //Only needed when snoozing on an active snooze event
                removeEvent(event);
            }

            preAlert = event.getPreAlert();
            postAlert = event.getPostAlert();

            NSDictionary info = event.getEventExtras();
            eventFade = DictionaryObject.getIntForKey(info, "eventFade", 30);
            alarmType = DictionaryObject.getIntForKey(info, "eventAlarmType", 0);
            alarmSound = DictionaryObject.getStringForKey(info, "eventSoundId");
            alarmTitle = DictionaryObject.getStringForKey(info, "eventMusicTitle");

        } else {
            Log.e(TAG, "Alarm event couldn't be found! Resorting to default values and cancelling active alarms.");
            removeActiveAlarmEvents();

            preAlert = 0;
            postAlert = 3600;
            eventFade = 30;
            alarmType = 0;
            alarmSound = "";
            alarmTitle = "";
        }

        stopSound();

        Calendar time = Calendar.getInstance(); //Initializes to Current Time
        time.add(Calendar.MINUTE, event_minutes);

        String alarmName = mAppContext.getString(R.string.snooze);
        Event snoozeEvent = new Event(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), alarmName, 1, preAlert, postAlert);

        NSDictionary snoozeInfo = snoozeEvent.getEventExtras();
        snoozeInfo.put("eventFade", eventFade);
        snoozeInfo.put("eventAlarmType", alarmType);
        snoozeInfo.put("eventAction", 3);
        snoozeInfo.put("eventSoundId", alarmSound);
        snoozeInfo.put("eventMusicTitle", alarmTitle);

        snoozeEvent.setAddToScheduler(true);
        snoozeEvent.setSnoozeEvent(true);

        alarmName = mAppContext.getString(R.string.snooze_until);
        // The description shows the snooze end time in the device's 12- or 24-hour format.
        snoozeEvent.setDescriptionOverride(String.format("%s %s", alarmName, snoozeEvent.getTimeDescription(Utils.is24HourTime(mAppContext))));

        addEvent(snoozeEvent);
        scheduleEvent(snoozeEvent);

        if (playImmediately) {
            playSound();
        }

        Utils.notifyApp(mAppContext, "REFRESH_VIEWS", null);
    }

    //Compatibility hook for legacy recording system
    public void playEffectSceneCompat(final SoundSceneCompat scene, int loops) {
        playEffectSceneCompat(scene, loops, 1.0f, 0.0f);
    }

    //Compatibility hook for legacy recording system
    public void playEffectSceneCompat(final SoundSceneCompat scene, int loops, float volume, float pitch) {
        // Plays only the scene's first sound, after setting its volume and pitch on that object,
        // so the passed scene is changed. The two-argument form uses volume 1.0 and pitch 0.0.
        if (scene == null) { return; }
        SoundInfoCompat sound = scene.getSound(0);
        if (sound == null) { return; }
        sound.setVolume(volume);
        sound.setPitch(pitch);
        mAudioEngine.playEffectInfoCompat(sound, loops);
    }

    public void playEffectInfo(final SoundInfo info, int loops) {
        if (!isInitialized()) { return; }
        if (mAudioEngine != null) {
            mAudioEngine.playEffectInfo(info, loops);
        }
    }

    /**
     * Loads the scene's sounds synchronously when needed, then plays only its first sound as an
     * effect.
     */
    public void playEffectScene(final SoundScene scene, int loops) {
        if (!isInitialized()) { return; }
        if (scene == null) { return; }
        if (!scene.isLoaded()) {
            List<SoundInfo> sounds = WhiteNoiseDB.sharedInstance().getSounds(scene);
            scene.load(sounds);
        }

        if (mAudioEngine != null) {
            SoundInfo info = scene.get(0);
            if (info != null) {
                mAudioEngine.playEffectInfo(info, loops);
            }
        }
    }

    public void setEffectVolume(float volume) {
        if (mAudioEngine != null) {
            mAudioEngine.setEffectVolume(volume);
        }
    }

    /**
     * Marks the play item as playing before any loading, so state reads as playing during the
     * asynchronous load; playIfReady clears it again on failure. Loaded scenes play at once, and
     * others first load their sounds from the database.
     */
    public void playSoundScene(final SoundScene scene, boolean alarm) {
        if (!isInitialized()) { return; }
        if (scene == null) {
            Log.e(TAG, "playSoundScene called with null scene");
            return;
        }

        ScenePlay p = getPlayItem();
        p.setPlaying(true); //We are going to play! Set expectations.
        if (!scene.isLoaded()) {
            WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
            async.getSounds(scene, new WhiteNoiseDBAsync.DatabaseResultsCallback<SoundInfo>() {
                @Override
                public void onCompleted(List<SoundInfo> results) {
                    scene.load(results);
                    playIfReady(scene, alarm);
                }
            });
        }
        else {
            playIfReady(scene, alarm);
        }
    }

    /**
     * Wraps a single sound in a new scene and plays it.
     */
    public void playSoundInfo(final SoundInfo info, boolean alarm) {
        if (!isInitialized()) { return; }
        SoundScene scene = new SoundScene(info);
        playSoundScene(scene, alarm);
    }

    /**
     * Restarts playback of the play item. It stops quietly, lifts a media-blocking Do Not Disturb
     * policy, stops silence and applies stored volume and pitch. It then plays the item's scene
     * or, when the item has nothing playable, the last played scene. For playlists the next
     * playlist event is scheduled right away, possibly before an asynchronous load has started
     * sound.
     */
    public void playSound() {
        if (!isInitialized()) { return; }
        stopSound(false);
        fixDNDMediaSuppression();
        mAudioEngine.stopSilence();

        if (Config.enableEngineVolumes) {
            applyVolume();
            applyPitch();
        }

        ScenePlay p = getPlayItem();

        if (p.playable()) { //This is a playlist item
            playSoundScene(p.scene(), false);
        }
        else if (mPlayingScene != null) { //This is a scene
            playSoundScene(mPlayingScene, false);
        }

        if (p.group().type == 3) {
            scheduleNextPlaylistEvent();
        }
    }

    /**
     * Stops audio and resets the max fade factor. Ending an alarm removes triggered alarm events;
     * otherwise stats stop. Silence keeps playing while timers are scheduled, and playlist events
     * are dropped unless an advance is in progress. A managed ringer is restored, engine_playing
     * cleared, views refreshed on request, and keep-alive events and wake locks released.
     */
    public void stopSound(boolean notifyActivity) {
        if (!isInitialized()) { return; }

        getPlayItem().setPlaying(false);
        mAudioEngine.stop();
        mAudioEngine.setMaxFadeFactor(1.0f);

        if (mAlarmActive) {
            mAlarmActive = false;
            removeActiveAlarmsExcluding(null);
        }
        else if (Config.useStats) {
            mStatsEngine.stop();
        }

        if (hasScheduledTimerEvents()) {
            mAudioEngine.playSilence();
        }

        if (!mPlaylistWorking) {
            if (mScheduler != null) {
                mScheduler.removeAllEventsWithTag(2);
            }
        }

        if (mAutoManageRinger) {
            Log.d(TAG, "Restoring ringer because playback has stopped.");
            restoreRingerIfNeeded();
        }

        mAppSettings.setBooleanForKey("engine_playing", false);

        if (mPlayingScene != null) {
            Log.d(TAG, "Stopped sound scene: " + mPlayingScene.name);
        }

        if (notifyActivity) {
            notifyApp("REFRESH_VIEWS", null);
        }

        TMAnalytics.cancelKeepAliveEvents();
        WakeLockHelper.releaseLocks(mAppContext);
    }

    public void stopSound() {
        stopSound(true);
    }

    public void togglePlay() {
        if (!isInitialized()) { return; }

        final boolean playing = isPlaying();
        if (playing) {
            stopSound();
        }
        else {
            playSound();
        }
    }

    public boolean isPlaying() {
        return mAudioEngine != null && mAudioEngine.isPlaying();
    }

    /**
     * 0 unless stats collection is enabled.
     */
    public long getPlayTime() {
        if (!Config.useStats) { return 0; }
        return mStatsEngine.getRunningTimeSeconds();
    }

    public SoundScene getPlayingScene() {
        return mPlayingScene;
    }

    /**
     * The lock makes creation happen once; the returned object is shared and used without locking.
     */
    public ScenePlay getPlayItem() {
        synchronized (_playItemLock) {
            if (_playItem == null) {
                _playItem = new ScenePlay();
            }
        }

        return _playItem;
    }

    public int getPitch() {
        if (mAudioEngine != null) {
            return nativeAudioValueToApp(mAudioEngine.getPitch());
        }
        return 0;
    }

    /**
     * Truncates toward zero, so a native 0.805 gives 80.
     */
    public int getVolume() {
        if (mAudioEngine != null) {
            return (int)(mAudioEngine.getVolume() * 100.0f);
        }
        return 0;
    }

    /**
     * Native balance back on the 0..100 scale, so -0.5 gives 25.
     */
    public int getBalance() {
        if (mAudioEngine != null) {
            return nativeAudioValueToApp(mAudioEngine.getBalance());
        }
        return 0;
    }

    public float getNativeBalance() {
        if (mAudioEngine != null) {
            return mAudioEngine.getBalance();
        }

        return 0.0f;
    }

    /**
     * Stored sound_pitch defaults to 50, which is native 0.0.
     */
    public void applyPitch() {
        int pitch = mAppSettings.getIntForKey("sound_pitch", 50);
        setPitch(pitch);
    }

    /**
     * The defaults are full volume (100) and centered balance (50).
     */
    public void applyVolume() {
        int volume = mAppSettings.getIntForKey("sound_volume", 100);
        int balance = mAppSettings.getIntForKey("sound_balance", 50);
        setVolume(volume, balance);
    }

    public boolean isMusicAvailable() {
        return mAudioEngine != null && mAudioEngine.isMusicAvailable();
    }

    public boolean isMusicPlaying() {
        return mAudioEngine != null && mAudioEngine.isMusicPlaying();
    }

    /**
     * Returns true, if this engine instance outputs audio only to a single mono channel
     * (i.e. stereo is downmixed)
     */
    public boolean isMonoPlayback(){
        if (mAudioEngine != null) {
            return mAudioEngine.isMonoPlayback();
        }
        return false;
    }

    public void markScenesChanged() {
        mScenesChanged = true;
    }

    public void setDecodeCaching(boolean decodeCaching) {
        if (mAudioEngine != null) {
            mAudioEngine.setDecodeCaching(decodeCaching);
        }
    }

    /**
     * Stops audio and fades, detaches from and destroys the scheduler, and destroys the audio
     * engine. It clears the singleton so a later sharedInstance builds a new engine; methods that
     * need mAudioEngine return early once it is null.
     */
    public void destroy() {
        Log.d(TAG, "Shutting down engine");

        stopSound();
        stopCrossFade();

        mScheduler.removeEventSchedulerListener(this);
        mScheduler.removeAllEvents();

        mScheduler.destroy();

        mAudioEngine.stopSilence();
        mAudioEngine.destroy();

        mAudioEngine = null;
        mEngine = null;

        mInitialized = false;
        mInitializing = false;
    }

    /**
     * Restores full level and cap. The animation timer is stopped when nothing is playing or
     * animations are off.
     */
    public void resetFadeFactor() {
        if (mAudioEngine == null) { return; }
        mAudioEngine.setMaxFadeFactor(1.0f);
        mAudioEngine.setFadeFactor(1.0f);
        if (!isPlaying() || !mAudioEngine.shouldUseAnimations()) {
            mAudioEngine.stopAnimationTimer();
        }
    }

    /**
     * The target is timeLeft / fadeIn capped by the max fade factor, or 1.0 when fadeIn is 0 or
     * less; 20 left of 60 gives 0.333. The engine animates there over 0.5 s, and the animation
     * timer is started if idle.
     */
    public void setFadeFactorWithTimeLeft(int timeLeft, int fadeIn) {
        if (mAudioEngine == null) { return; }
        float fadeFactor = fadeIn > 0 ? timeLeft / (float) fadeIn : 1.0f;
        if (fadeFactor > mAudioEngine.getMaxFadeFactor()) {
            fadeFactor = mAudioEngine.getMaxFadeFactor();
        }

        mAudioEngine.setTargetFadeFactor(fadeFactor, mAudioEngine.getFadeFactor(), 0.5f, false);
        if (!mAudioEngine.isAnimating()) {
            mAudioEngine.startAnimationTimer();
        }
    }

    public void addAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.addAnimationListener(listener);
        }
    }

    public void removeAnimationListener(AudioEngine.AnimationListener listener) {
        if (mAudioEngine != null) {
            mAudioEngine.removeAnimationListener(listener);
        }
    }

    /**
     * Returns a copy so callers can iterate while the list changes; the Event objects themselves
     * are shared.
     */
    public List<Event> getTimerEvents() {
        List<Event> list = new ArrayList<>(mTimerEvents.size());
        list.addAll(mTimerEvents);
        return list;
    }

    /**
     * Matches uids ignoring case; a null or empty uid returns null.
     */
    public Event getTimerEvent(String uid) {
        if (uid == null || uid.length() == 0) {
            return null;
        }

        Event event;
        List<Event> timers = getTimerEvents();
        for (int i = 0; i < timers.size(); i++) {
            event = timers.get(i);
            if (uid.equalsIgnoreCase(event.getUid())) {
                return event;
            }
        }

        return null;
    }

    public boolean hasTimerEvents() {
        return mTimerEvents != null && mTimerEvents.size() > 0;
    }

    /**
     * Keeps the list sorted by Event's natural order after each add; it neither schedules nor
     * saves the event.
     */
    public boolean addEvent(Event event) {
        boolean result = mTimerEvents.add(event);
        if (result) {
            Collections.sort(mTimerEvents);
        }
        return result;
    }

    public EventScheduler getEventScheduler() {
        return mScheduler;
    }

    public StatsEngine getStatsEngine() {
        return mStatsEngine;
    }

    public void clearUpgraded() {
        mUpgraded = false;
        mUpgradedMajor = false;
        mNewInstall = false;
    }

    public boolean isUpgraded() {
        return mUpgraded;
    }

    public boolean isUpgradedMajor() {
        return mUpgradedMajor;
    }

    public boolean isNewInstall() {
        return mNewInstall;
    }

    /**
     * Returns the target fade factor, not the current animated value; 1.0 after destroy.
     */
    public float getFadeFactor() {
        return mAudioEngine != null ? mAudioEngine.getTargetFadeFactor() : 1.0f;
    }

    public float getMaxFadeFactor() {
        return mAudioEngine != null ? mAudioEngine.getMaxFadeFactor() : 1.0f;
    }

    /**
     * Read-and-clear: the first call after a change returns true, and later calls return false
     * until markScenesChanged runs again.
     */
    public boolean haveScenesChanged() {
        boolean changed = mScenesChanged;
        mScenesChanged = false;
        return changed;
    }

    public String getInitMessage() {
        return mInitMessage;
    }

    public void setFadeFactor(float fadeFactor) {
        if (mAudioEngine != null) {
            mAudioEngine.setFadeFactor(fadeFactor);
        }
    }

    /**
     * Delegates to setTargetFadeFactor with the same arguments, animating from current to target
     * over lengthInSeconds; CrossFadeThread starts its fades through it.
     */
    public void setTargetVolume(float target, float current, float lengthInSeconds, boolean fade) {
        if (mAudioEngine != null) {
            mAudioEngine.setTargetFadeFactor(target, current, lengthInSeconds, fade);
        }
    }

    /**
     * Null becomes empty; each message is logged and sent as INIT_UPDATE, with the text under
     * init_message.
     */
    private void setInitMessage(String message) {
        mInitMessage = message;
        if (mInitMessage == null) {
            mInitMessage = "";
        }

        Log.i(TAG, "Init: " + mInitMessage);

        Bundle bundle = new Bundle();
        bundle.putString("init_message", mInitMessage);
        Utils.notifyApp(mAppContext, "INIT_UPDATE", bundle);
    }

    private void setInitMessage(int resId) {
        setInitMessage(mAppContext.getString(resId));
    }

    /**
     * Runs handleInit as a BackgroundTask; runInit step 6 then sets the init flags.
     */
    private void handleInitBackground() {
        BackgroundTask.run(() -> handleInit());
    }

    /**
     * Configures the audio engine from Config and applies stored volume and pitch. It loads the
     * uid maps used by later steps, then starts the step chain at 0.
     */
    private void handleInit() {
        mAudioEngine.setUseNativeEngine(WhiteNoiseEngine.Config.nativeAudio);
        mAudioEngine.setMonoPlayback(WhiteNoiseEngine.Config.monoAudio);
        if (WhiteNoiseEngine.Config.enableEngineVolumes) {
            applyVolume();
            applyPitch();
        }

        // The maps must be ready before runInit, because fixUpScenes, upgradePro and
        // mergeUpgradeTimers' callers run in later steps.
        loadUpgradeMaps();
        loadRemaps();

        _initStep = 0;
        runInit(_initStep);
    }

    //Runs the initialization steps in order; asynchronous steps continue from their callbacks
    private void runInit(int step) {
        // The steps are 0 upgrade check, 1 sounds and effects, 2 alarms, 3 timers, 4 upgrade
        // steps, 5 last group, 6 finish. Steps 1, 2 and 4 load data only on a new install or
        // upgrade, and each Config.init switch can skip its step. A step that waits on a callback
        // resumes the chain from that callback.
        if (step == 0) {
            setInitMessage(R.string.init_upgrading);
            checkUpgrade(mAppSettings);
            runInit(++_initStep);
        }
        else if (step == 1) {
            if (!Config.initSounds) {
                Log.i(TAG, "Init: Skipping sounds and sound effects.");
                runInit(++_initStep);
                return;
            }

            setInitMessage(R.string.init_loading_sounds);
            loadSoundEffects();
            if (!isNewInstall() && !isUpgraded()) {
                runInit(++_initStep);
            }
            else {
                // Legacy and bundled scenes go into the groups only on a new install or upgrade;
                // otherwise the database already has them.
                initGroups(new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        runInit(++_initStep);
                    }
                });
            }
        }
        else if (step == 2) {
            if (!Config.initAlarms) {
                Log.i(TAG, "Init: Skipping alarms.");
                runInit(++_initStep);
                return;
            }

            if (!isNewInstall() && !isUpgraded()) {
                runInit(++_initStep);
            }
            else {
                initAlarms(new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        super.onTaskCompleted();
                        runInit(++_initStep);
                    }
                });
            }
        }
        else if (step == 3) {
            if (!Config.initTimers) {
                Log.i(TAG, "Init: Skipping timers.");
                runInit(++_initStep);
                return;
            }

            setInitMessage(R.string.init_loading_timers);
            initTimers(new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    Log.d(TAG, "Loaded timers: " + mTimerEvents.size());
                    // Timers are validated and scheduled as soon as they load, before the upgrade
                    // step.
                    validateAndScheduleTimers();
                    runInit(++_initStep);
                }
            });
        }
        else if (step == 4) {
            if (!isUpgraded() && !isNewInstall()) {
                runInit(++_initStep);
            }
            else {
                BackgroundTask.run(() -> applyUpgradeSteps(), new BackgroundTask.Callback() {
                    @Override
                    public void onTaskCompleted() {
                        runInit(++_initStep);
                    }
                });
            }
        }
        else if (step == 5) {
            setInitMessage(R.string.init_starting);
            loadLastGroup(new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    runInit(++_initStep);
                }
            });
        }
        else if (step == 6) {
            // The counts are logged whenever the query returns; initialization completes without
            // waiting for it.
            WhiteNoiseDBAsync.sharedInstance().getTypeCounts(new WhiteNoiseDBAsync.DatabaseResultCallback<HashMap<Integer, Long>>() {
                @Override
                public void onCompleted(HashMap<Integer, Long> counts) {
                    long sounds = DBUtils.getLongValueFrom(counts, 0);
                    long mixes = DBUtils.getLongValueFrom(counts, 1);
                    long groups = DBUtils.getLongValueFrom(counts, 2);
                    long playlists = DBUtils.getLongValueFrom(counts, 3);
                    long alarms = DBUtils.getLongValueFrom(counts, 4);
                    long timers = mTimerEvents.size();
                    Log.i(TAG, String.format(Locale.US, "Database: %d sounds, %d mixes, %d groups, %d playlists, %d alarms, %d timers",
                            sounds, mixes, groups, playlists, alarms, timers));
                }
            });

            // Effects play at a quarter of full effect volume.
            mStatsEngine.setStatsLevel(Config.statsLevel);
            setEffectVolume(0.25f);
            mInitializing = false;
            mInitialized = true;
            mInitMessage = "";
            Utils.notifyApp(mAppContext, "INIT_COMPLETE", null);
        }
    }

    /**
     * Loads legacy and stock scene lists and copies playable scenes between them, so each group
     * also has the scenes others reference. It converts each list to a SceneGroup and merges them
     * into the database as a BackgroundTask.
     */
    private void initGroups(BackgroundTask.Callback callback) {
        List<SoundSceneCompat> sounds = loadOldSounds();
        List<SoundSceneCompat> music = loadOldMusic();
        List<SoundSceneCompat> mixes = loadOldMixes();
        List<SoundSceneCompat> playlist = loadOldPlaylist();

        // A sound found only inside a saved mix is added to sounds, and a mix found only in the
        // playlist is added to mixes.
        addMissingPlayableScenes(mixes, 0, sounds);
        addMissingPlayableScenes(playlist, 0, sounds);
        addMissingPlayableScenes(playlist, 1, mixes);
        addMissingPlayableScenes(music, 0, music);

        SceneGroup groupA = createGroup(sounds, "sounds", "Sounds", 2);
        SceneGroup groupB = createGroup(music, "music", "Music", 2);
        SceneGroup groupC = createGroup(mixes, "mixes", "Mixes", 2);
        SceneGroup groupD = createGroup(playlist, "playlist", "Playlist", 3);

        BackgroundTask.run(() -> mergeInitialGroups(groupA, groupB, groupC, groupD, callback));
    }

    /**
     * For each playable donor scene of type fromDonorType, the scene is added when the receiver
     * lacks its uid. When fromDonorType is 0 and the donor is a mix (type 1), each of its sounds
     * missing from the receiver is wrapped in its own scene. Additions go to the front, and
     * unplayable donors are only logged.
     */
    private void addMissingPlayableScenes(List<SoundSceneCompat> fromDonorScenes, int fromDonorType, List<SoundSceneCompat> toReceiveScenes) {
        if (fromDonorScenes == null || toReceiveScenes == null) { return; }

        SoundSceneCompat scene;
        SoundInfoCompat sound;
        for (int i = 0; i < fromDonorScenes.size(); i++) {
            scene = fromDonorScenes.get(i);

            if (!SoundInfoUtilsCompat.canPlay(mAppContext, scene)) {
                Log.d(TAG, String.format(Locale.US, "Ignoring unplayable scene: %s (%s)", scene.getTitle(), scene.getUUID()));
            }
            else if (scene.getContentType() == fromDonorType) {
                int result = SoundInfoUtilsCompat.findSceneByUid(scene.getUUID(), toReceiveScenes);
                if (result < 0) {
                    Log.d(TAG, String.format(Locale.US, "Inserting missing playable scene: %s (%s)", scene.getTitle(), scene.getUUID()));
                    toReceiveScenes.add(0, scene);
                }
            }
            else if (fromDonorType == 0 && scene.getContentType() == 1) {
                for (int u = 0; u < scene.getSoundCount(); u++) {
                    sound = scene.getSound(u);
                    if (sound != null) {
                        int result = SoundInfoUtilsCompat.findSceneByUid(sound.getUUID(), toReceiveScenes);
                        if (result < 0) {
                            Log.d(TAG, String.format(Locale.US, "Inserting missing playable sound found in mix: %s (%s)", sound.getTitle(), sound.getUUID()));
                            SoundSceneCompat soundScene = new SoundSceneCompat(sound);
                            toReceiveScenes.add(0, soundScene);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a group with creation and update times of now and drops scenes that fail conversion.
     * It then writes the group's description and saves it.
     */
    private SceneGroup createGroup(List<SoundSceneCompat> items, String id, String title, int type) {
        SceneGroup g = new SceneGroup();
        g.uid = id;
        g.name = title;
        g.type = type;
        g.created = DBUtils.getNowSqlDateString();
        g.updated = DBUtils.getNowSqlDateString();

        for (int i = 0; i < items.size(); i++) {
            SoundScene scene = DBUtils.convertScene(items.get(i));
            if (scene.valid()) {
                g.add(scene);
            }
        }

        g.description = SoundInfoUtils.createGroupDescription(g);
        g.save();
        return g;
    }

    private void initAlarms(BackgroundTask.Callback callback) {
        BackgroundTask.run(() -> mergeAlarms(), callback);
    }

    /**
     * Merges the bundled alarms into the database and logs the count mergeScenes returns.
     */
    private void mergeAlarms() {
        List<SoundScene> alarms = loadAlarms();

        WhiteNoiseDB db = WhiteNoiseDB.sharedInstance();
        Log.d(TAG, "Merged " + db.mergeScenes(alarms) + " alarms into database.");
    }

    /**
     * For sounds, music, mixes and playlist, loads the stored group or creates it, then merges the
     * new scenes. Groups that were created or changed are collected for one mergeGroups write. All
     * sound, music and mix scenes then get pro upgrades and default favorites and are merged as
     * scene rows, and the callback runs at the end.
     */
    private void mergeInitialGroups(SceneGroup sounds, SceneGroup music, SceneGroup mixes, SceneGroup playlists, BackgroundTask.Callback callback) {
        WhiteNoiseDB s = WhiteNoiseDB.sharedInstance();

        int size = 0;
        boolean changed;
        List<SceneGroup> db = s.getGroups("sounds,music,mixes,playlist");
        List<SceneGroup> groups = new ArrayList<>(4);

        //First, merge in any changes needed to default or existing groups
        SceneGroup group = DBUtils.getGroupFrom(db, "sounds");
        if (group == null) {
            Log.d(TAG, "Creating new sounds group.");

            group = new SceneGroup();
            group.type = 2;
            group.uid = "sounds";
            group.name = "Sounds";
            group.created = DBUtils.getNowSqlDateString();

            groups.add(group);
        }

        changed = group.mergeScenes(sounds);
        if (changed) {
            Log.d(TAG, "Merging " + sounds.size() + " sounds into Sounds group.");
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        group = DBUtils.getGroupFrom(db, "music");
        if (group == null) {
            Log.d(TAG, "Creating new music group.");

            group = new SceneGroup();
            group.type = 2;
            group.uid = "music";
            group.name = "Music";
            group.created = DBUtils.getNowSqlDateString();

            groups.add(group);
        }

        changed = group.mergeScenes(music);
        if (changed) {
            Log.d(TAG, "Merging " + music.size() + " sounds into Music group.");
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        group = DBUtils.getGroupFrom(db, "mixes");
        if (group == null) {
            Log.d(TAG, "Creating new mixes group.");

            group = new SceneGroup();
            group.type = 2;
            group.uid = "mixes";
            group.name = "Mixes";
            group.created = DBUtils.getNowSqlDateString();

            groups.add(group);
        }

        //Occurs on major upgrade or new install
        if (isUpgradedMajor() || isNewInstall()) {
            // Stock mixes are seeded only on a major upgrade or new install, and only when both
            // the stored and the incoming mix lists are empty, so defaults are not added beside
            // existing mixes.
            size = group.size();
            if (size == 0 && mixes.size() == 0) {
                List<SoundSceneCompat> defaults = DBUtils.loadStockMixes();
                SoundScene scene;
                for (int i = 0; i < defaults.size(); i++) {
                    scene = DBUtils.convertScene(defaults.get(i));
                    if (scene.valid()) {
                        mixes.add(scene);
                    }
                }
            }
        }

        changed = group.mergeScenes(mixes);
        if (changed) {
            Log.d(TAG, "Merging " + mixes.size() + " mixes into Mixes group.");
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        group = DBUtils.getGroupFrom(db, "playlist");
        if (group == null) {
            Log.d(TAG, "Creating new playlist group.");

            group = new SceneGroup();
            group.type = 3;
            group.uid = "playlist";
            group.name = "Playlist";
            group.created = DBUtils.getNowSqlDateString();

            groups.add(group);
        }

        changed = group.mergeScenes(playlists);
        if (changed) {
            Log.d(TAG, "Merging " + playlists.size() + " sounds into Playlist group.");
            if (!groups.contains(group)) {
                groups.add(group);
            }
        }

        // Groups with no changes are not rewritten.
        if (groups.size() > 0) {
            s.mergeGroups(groups);
            Log.d(TAG, "Merged " + groups.size() + " group updates into database.");
        }

        //Post-process and upgrades
        size = sounds.size() + music.size() + mixes.size();
        List<SoundScene> scenes = new ArrayList<>(size);

        for (int i = 0; i < sounds.size(); i++) {
            scenes.add(sounds.get(i));
        }

        for (int i = 0; i < music.size(); i++) {
            scenes.add(music.get(i));
        }

        for (int i = 0; i < mixes.size(); i++) {
            scenes.add(mixes.get(i));
        }

        Map<String, SceneGroup> groupsMap = new HashMap<>();
        groupsMap.put("sounds", sounds);
        groupsMap.put("music", music);
        groupsMap.put("mixes", mixes);
        groupsMap.put("playlist", playlists);

        upgradePro(groupsMap);
        makeDefaultFavorites(scenes);

        s.mergeScenes(scenes);

        if (callback != null) {
            callback.onTaskCompleted();
        }
    }

    /**
     * Pro builds only. Each installed sound with an old uid from the upgrade map passes its
     * favorite flag to its new counterpart and is then removed from the sounds group. Every mix
     * and playlist entry then swaps old sounds for new versions via upgradeScene.
     */
    private void upgradePro(Map<String, SceneGroup> groupsMap) {
        if (groupsMap == null) { return; }
        if(!Utils.isProVersion(mAppContext)){
            return;
        }

        SceneGroup sounds = groupsMap.get("sounds");
        if (sounds != null) {
            for (String uid : mUpgradeMap.keySet()) {
                SoundScene sound = sounds.getByUid(uid);
                if (sound == null) { continue; }
                if (WhiteNoiseDefs.Flags.hasFlag(sound.flags, 4L)) {
                    String newUid = mUpgradeMap.get(uid);
                    SoundScene newSound = sounds.getByUid(newUid);
                    if (newSound != null) {
                        newSound.addFlag(4);
                        Log.d(TAG, String.format(Locale.US, "Updated old favorite for %s to new favorite %s", sound.name, newSound.name));
                    } else {
                        Log.w(TAG, String.format(Locale.US, "Failed to find new favorite: %s", sound.name));
                    }
                }

                sounds.remove(sound); //Finish Upgrade by removing sound with old uid

                //Save changes to group
                sounds.save();
            }
        }

        SceneGroup group = groupsMap.get("mixes");
        if (group != null) {
            SoundScene mix;
            for (int i = 0; i < group.size(); i++) {
                mix = group.get(i);
                upgradeScene(mix, sounds);
            }

            group.save();
        }

        group = groupsMap.get("playlist");
        if (group != null) {
            SoundScene playable;
            for (int i = 0; i < group.size(); i++) {
                playable = group.get(i);
                upgradeScene(playable, sounds);
            }

            group.save();
        }
    }

    /**
     * Replaces each sound that has a newer version in sounds with a copy of that version carrying
     * the old position, pitch, speed, radius and volume. It saves the scene's sounds, regenerates
     * name, filename and description for mixes (type 1), and stamps updated.
     */
    private void upgradeScene(SoundScene mix, SceneGroup sounds) {
        if (mix == null || sounds == null) { return; }

        SoundInfo oldVersion, newVersion;
        for (int a = 0; a < mix.size(); a++) {
            oldVersion = mix.get(a);
            SoundScene newScene = sounds.getByUid(mUpgradeMap.get(oldVersion.uid));
            newVersion = newScene != null ? newScene.get(0) : null;

            //If new version is found in the list of installed sounds...
            if (newVersion != null) {
                //Make a remapped and upgraded version of the sound we are replacing
                newVersion = new SoundInfo(newVersion);

                //Copy over visual properties from old object
                newVersion.x = oldVersion.x;
                newVersion.y = oldVersion.y;
                newVersion.z = oldVersion.z;
                newVersion.pitch = oldVersion.pitch;
                newVersion.speed = oldVersion.speed;
                newVersion.radius = oldVersion.radius;
                newVersion.volume = oldVersion.volume;

                //Replace in the mix with this item
                mix.replace(a, newVersion);
            }
        }

        mix.save(mix.sounds());

        if (mix.type == 1) {
            mix.name = SoundInfoUtils.createMixName(mix);
            mix.filename = SoundInfoUtils.createMixFilename(mix);
            mix.description = SoundInfoUtils.createMixDescription(mix);
        }

        mix.updated = DBUtils.getNowSqlDateString();
    }

    /**
     * Reverse of upgradeScene, using the downgrade map to swap newer sounds back to older
     * installed versions.
     */
    private void downgradeScene(SoundScene mix, SceneGroup sounds) {
        if (mix == null || sounds == null) { return; }

        SoundInfo newVersion, oldVersion;
        for (int a = 0; a < mix.size(); a++) {
            newVersion = mix.get(a);
            SoundScene oldScene = sounds.getByUid(mDowngradeMap.get(newVersion.uid));
            oldVersion = oldScene != null ? oldScene.get(0) : null;

            //If old version is found in the list of installed sounds...
            if (oldVersion != null) {
                oldVersion = new SoundInfo(oldVersion);

                //Copy over visual properties from new object
                oldVersion.x = newVersion.x;
                oldVersion.y = newVersion.y;
                oldVersion.z = newVersion.z;
                oldVersion.pitch = newVersion.pitch;
                oldVersion.speed = newVersion.speed;
                oldVersion.radius = newVersion.radius;
                oldVersion.volume = newVersion.volume;

                //Replace in the mix with this item
                mix.replace(a, oldVersion);
            }
        }

        mix.save(mix.sounds());

        if (mix.type == 1) {
            mix.name = SoundInfoUtils.createMixName(mix);
            mix.filename = SoundInfoUtils.createMixFilename(mix);
            mix.description = SoundInfoUtils.createMixDescription(mix);
        }

        mix.updated = DBUtils.getNowSqlDateString();
    }

    /**
     * On a major upgrade or new install, and only when no scene is a favorite yet, adds flag 4 to
     * scenes whose filename is one of the ten listed names.
     */
    private void makeDefaultFavorites(List<SoundScene> scenes) {
        if (scenes == null || scenes.size() == 0) { return; }

        //Only apply default favorites on a major upgrade or new install
        if (!isUpgradedMajor() && !isNewInstall()) {
            return;
        }

        for (int i = 0; i < scenes.size(); i++) {
            if (WhiteNoiseDefs.Flags.hasFlag(scenes.get(i).flags, 4L)) {
                return; //Favorites already set
            }
        }

        Log.d(TAG, "Adding top 10 favorites.");

        List<String> favorites = new ArrayList<>(10);
        favorites.add("noise_brown");
        favorites.add("noise_white");
        favorites.add("rain_heavy");
        favorites.add("aircondition");
        favorites.add("rain_extreme");
        favorites.add("ocean");
        favorites.add("stream");
        favorites.add("noise_pink");
        favorites.add("airplane");
        favorites.add("fan");

        SoundScene scene;
        for (int i = 0; i < scenes.size(); i++) {
            scene = scenes.get(i);
            if (favorites.contains(scene.filename)) {
                scene.addFlag(4);
            }
        }
    }

    /**
     * Restores the group changeGroup stored in engine_active_group without playing; an empty value
     * falls back to sounds in changeGroupId.
     */
    private void loadLastGroup(BackgroundTask.Callback callback) {
        String groupId = mAppSettings.getStringForKey("engine_active_group", "");
        changeGroupId(groupId, null, false, callback);
    }

    /**
     * After an upgrade, timers from timers.plist are merged into the database first and the file
     * deleted; the timer list is then loaded from the database. Otherwise it loads directly.
     */
    private void initTimers(final BackgroundTask.Callback callback) {
        List<Event> upgradeList = null;
        if (mUpgraded) {
            upgradeList = TimerParser.loadPropertyList(mAppContext, "timers.plist");
        }

        if (upgradeList != null && upgradeList.size() > 0) {
            final List<Event> upgrades = upgradeList;
            upgradeTimers(upgradeList, new BackgroundTask.Callback() {
                @Override
                public void onTaskCompleted() {
                    Log.d(TAG, String.format(Locale.US, "Upgraded %d timers to database. Removing timers.plist...", upgrades.size()));
                    if (!mAppContext.deleteFile("timers.plist")) {
                        Log.d(TAG, "Failed to delete timers.plist.");
                    }
                    loadTimersWithListener(callback);
                }
            });
        }
        else {
            loadTimersWithListener(callback);
        }
    }

    /**
     * Empty input completes the callback at once; otherwise mergeUpgradeTimers runs as a
     * BackgroundTask and the callback follows it.
     */
    private void upgradeTimers(List<Event> upgradeList, final BackgroundTask.Callback callback) {
        if (upgradeList == null || upgradeList.size() == 0) {
            if(callback != null){
                callback.onTaskCompleted();
            }
            return;
        }

        BackgroundTask.run(() -> mergeUpgradeTimers(upgradeList), callback);
    }

    /**
     * Replaces mTimerEvents with one Event per valid database timer (empty filter), rebuilt from
     * each row's exported data map. The list is cleared and filled under its own lock but is not
     * sorted here.
     */
    private void loadTimersWithListener(final BackgroundTask.Callback callback) {
        WhiteNoiseDBAsync async = WhiteNoiseDBAsync.sharedInstance();
        async.getTimers("", new WhiteNoiseDBAsync.DatabaseResultsCallback<WNTimerData>() {
            @Override
            public void onCompleted(List<WNTimerData> results) {
                synchronized (mTimerEvents) {
                    mTimerEvents.clear();
                }

                Event e;
                for (WNTimerData d : results) {
                    if (d.valid()) {
                        DataMap map = d.exportEvent();
                        e = new Event(map);
                        synchronized (mTimerEvents) {
                            mTimerEvents.add(e);
                        }
                    }
                }

                if (callback != null) {
                    callback.onTaskCompleted();
                }
            }
        });
    }
}
