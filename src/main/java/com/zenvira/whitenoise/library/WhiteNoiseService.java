/*
 * Runs white-noise playback as a media service on top of SimpleMediaService, linking the shared
 * WhiteNoiseEngine to the media session, the media notification and an optional home-screen
 * widget. Bound app clients are counted in onBind, onRebind and onUnbind, and checkShutdown stops
 * the service once that count reaches zero and nothing is playing. A WhiteNoiseReceiver registered
 * in onCreate takes system and local broadcasts for clock changes, scheduler updates,
 * interruptions and engine start-up, and turns them into refresh, resume or shutdown calls.
 * Commands that arrive before the engine is initialized are parked in _delayedCommand and replayed
 * on INIT_COMPLETE. Scene artwork is fetched asynchronously by ArtworkHolder, and a successful
 * load refreshes the session metadata, notification and widget.
 */
package com.zenvira.whitenoise.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.dd.plist.NSDictionary;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.ImageUtils;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.DictionaryObject;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.common.media.SimpleMediaService;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.database.model.ScenePlay;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;

import com.zenvira.whitenoise.pro.R;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each session callback reads live state from WhiteNoiseEngine.sharedInstance and then calls
 * refreshService, so the notification and session always reflect the engine rather than a copy
 * held here.
 */
public class WhiteNoiseService extends SimpleMediaService {

    // Logging Tag
    private final static String TAG = "WhiteNoiseService";

    // Whether there is a widget or not.
    private static boolean _hasWidget = false;
    /**
     * Consulted first by onSessionPlay, onSessionStop and onSessionTogglePlay; a true return
     * consumes the command and the engine is left untouched. Being static, it is shared by every
     * instance of the service and outlives a single service object.
     */
    private static SessionControlInterceptor _controlInterceptor = null;
    /**
     * Incremented in handleOnBind, decremented in onUnbind with a floor of zero, and read by
     * isAppClientBound to decide whether the service may shut down.
     */
    private int _appClientCount = 0;
    /**
     * Set by the END_AUDIO_INTERRUPTION branch when background audio is not allowed;
     * resumePlayIfNeeded treats it as a request to play and resets it to false.
     */
    private boolean _playOnReturn = false;
    /**
     * One-shot grace timer; null whenever no timer is pending.
     */
    private Timer _clientReturnTimer;
    /**
     * Holds only the most recent command received before initialization; an earlier one is
     * overwritten and never replayed.
     */
    private Intent _delayedCommand;
    /**
     * Starts empty, so the first non-empty zone in a time zone broadcast always counts as a
     * change.
     */
    private String _currentTimeZone = "";
    /**
     * Registered with both the context and LocalBroadcastManager; null means it is not registered
     * with either.
     */
    private WhiteNoiseReceiver _serviceReceiver;
    /**
     * Created in onCreate and nulled in onDestroy, so every method that uses it checks for null
     * first.
     */
    private ArtworkHolder _artworkHolder;

    // Whether the supplied widget is provided or not.
    public static void setHasWidget(boolean hasWidget) {
        // Read only by refreshWidget; because it is static, it has to be set before the service
        // refreshes the widget.
        _hasWidget = hasWidget;
    }

    public static void setSessionControlInterceptor(SessionControlInterceptor interceptor) {
        _controlInterceptor = interceptor;
    }

    // The aidl interface that can be used to communicate with the service.
    private final WNSInterface.Stub mBinder = new WNSInterface.Stub() {
        @Override
        public void exit() {
            // Destroys the engine and ends the whole process, not just the service.
            killService();
        }
    };

    /**
     * Returns only stop and pause while an alarm plays. Otherwise "allow_play_control" true gives
     * stop, pause and play; false adds skip previous and skip next. Example: no alarm and
     * allow_play_control false yields all five actions. This matches the buttons
     * buildMediaNotification adds.
     */
    private long getSupportedSessionControlFlags() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isAlarmPlaying()) {
            return PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }

        AppSettings settings = AppSettings.sharedInstance(this);
        boolean ignoreRemote = settings.getBooleanForKey("disable_remote_controls", false);
        boolean limitedRemote = settings.getBooleanForKey("allow_play_control", false);

        return limitedRemote
                ? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                : PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    }

    /**
     * Forwards ArtworkHolder completion back to the service.
     */
    private class ArtworkLoadedListener implements ArtworkHolder.LoadCompleteListener {

        private final WhiteNoiseService _service;

        public ArtworkLoadedListener(WhiteNoiseService service) {
            super();
            _service = service;
        }

        @Override
        public void onArtworkLoaded(Bitmap bitmap) {
            _service.onArtworkBitmapLoaded(bitmap);
        }
    }

    /**
     * A null bitmap means the load failed; nothing is refreshed, and getArtwork falls back to the
     * app icon the next time something else triggers a refresh.
     */
    private void onArtworkBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            refreshSessionMeta();
            refreshNotification();
            refreshWidget();
        }
    }

    /**
     * Shared by onBind and onRebind, so a rebinding client is counted just like a new one.
     */
    private void handleOnBind(Intent intent) {
        _appClientCount += 1;

        // Client has returned. Stop the timer.
        stopClientReturnTimer();

        // Resume playback if needed.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isPlaying()) {
            // This is what restarts audio parked by _playOnReturn when a client returns after an
            // interruption.
            resumePlayIfNeeded();
        }

        Log.d(TAG, "Client bind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
    }

    private boolean isAppClientBound() {
        return getAppClientCount() > 0;
    }

    /**
     * Inner (non-static) class, so onReceive works directly on the service's fields such as
     * _delayedCommand and _currentTimeZone and on its methods.
     */
    public class WhiteNoiseReceiver extends BroadcastReceiver {

        public static final String ACTION_SERVICE_SHUTDOWN = "com.zenvira.whitenoise.service.shutdown";
        public static final String ACTION_ALARM_SHUTDOWN = "com.zenvira.whitenoise.service.ALARM_SHUTDOWN";
        public static final String ACTION_BACKUP_EVENT_FIRED = "com.zenvira.whitenoise.service.BACKUP_EVENT";
        public static final String TAG = "WNServiceReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both null checks end the call quietly; no action means nothing to route.
            if (context == null || intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);

            // Actions are compared case-insensitively; each branch handles exactly one action and
            // nothing else runs.
            if (action.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED)) {
                refreshService();
            } else if (action.equalsIgnoreCase(ACTION_ALARM_SHUTDOWN)) {
                engine.stopSound();

            } else if (action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                if (tz != null && tz.length() > 0) {
                    if (!_currentTimeZone.equalsIgnoreCase(tz)) {
                        Log.d(TAG, "Time zone changed from: " + _currentTimeZone + " to: " + tz + ", recalculating clock events.");
                        _currentTimeZone = tz;

                        // Only events tagged 1 whose countdown is zero or less are removed and
                        // added again so the scheduler computes their time in the new zone; events
                        // with a positive countdown are left alone.
                        for (Event e : engine.getEventScheduler().getEventsWithTag(1)) {
                            if (e.getCountdown() <= 0) {
                                // Unschedule and reschedule the event, so it gets the proper time.
                                engine.unscheduleEvent(e);
                                engine.scheduleEvent(e);
                            }
                        }
                    }
                }

            } else if (action.equalsIgnoreCase("INIT_COMPLETE")) {
                // By now the engine reports initialized, so the replayed command passes through
                // handleCommand to the base class. Clearing the field afterwards stops it from
                // running twice. With no parked command, the notification is rebuilt instead so it
                // no longer shows the loading notification from buildMediaNotification.
                if (_delayedCommand != null) {
                    Log.i(TAG, "WhiteNoiseEngine init complete, processing delayed start command.");
                    handleCommand(_delayedCommand);
                    _delayedCommand = null;
                } else {
                    refreshNotification();
                }

                // Called here because resumePlayIfNeeded does nothing until the engine is
                // initialized, so the call in onCreate may have had no effect.
                resumePlayIfNeeded();

            } else if (action.equalsIgnoreCase(ACTION_BACKUP_EVENT_FIRED)) {
                Log.d(TAG, "Backup event triggered.");
                engine.getEventScheduler().updateEvents();

            } else if (action.equalsIgnoreCase("EVENT_SCHEDULER_UPDATE")) {
                refreshService();

                // Discover the current state.
                int state = intent.getIntExtra("eventState", -1);
                // A missing extra yields -1, so the service is refreshed but no shutdown check
                // runs.
                if (state < 0)
                    return;

                // The shutdown check runs only for state 3 with no client bound, for an event
                // whose eventAction extra is 1 (default 0) and which has already triggered;
                // checkShutdown then requires that playback has stopped as well.
                if (state == 3) {
                    // Unless the app is bound, check whether to shut down.
                    boolean appBound = isAppClientBound();
                    if (!appBound) {
                        Event event = intent.getParcelableExtra("com.zenvira.whitenoise.library.events.Event");
                        if (event == null)
                            return;

                        // Grab the action flags from this event.
                        NSDictionary extras = event.getEventExtras();
                        int action_flag = DictionaryObject.getIntForKey(extras, "eventAction", 0);
                        if (action_flag == 1) {
                            boolean didRepeat = event.hasTriggered();
                            // Shut down if the event has triggered.
                            if (didRepeat) {
                                checkShutdown();
                            }
                        }
                    }
                }

            } else if (action.equalsIgnoreCase("EXIT_APP")) {
                // While an app client is bound, the request is ignored, so the process is never
                // killed under a bound client.
                boolean appBound = isAppClientBound();
                if (!appBound) {
                    killService();
                }

            } else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
                // Re-syncs every output: service, widget, session metadata, playback state and
                // artwork.
                refreshService();

                refreshWidget();
                refreshSessionMeta();
                refreshSessionPlaybackState();
                loadArtworkIfNeeded();

            } else if (action.equalsIgnoreCase("END_AUDIO_INTERRUPTION")) {
                // Without background audio, playback waits for the app. Example: extra true and no
                // client bound starts the one-second timer, and a client binding in time resumes
                // through handleOnBind. With a client already bound, play starts at once. With
                // background audio allowed, play starts whenever the engine is stopped.
                if (!engine.isBGAudioAllowed()) {
                    _playOnReturn = intent.getBooleanExtra("audio_interrupted", false);
                    // Removing the extra means a second delivery of the same Intent object reads
                    // false.
                    intent.removeExtra("audio_interrupted");

                    // Wait for client to return from the background before playing,
                    if (!isAppClientBound()) {
                        startClientReturnTimer();
                    } else if (!engine.isPlaying()) {
                        Log.d(TAG,"Resuming audio after interruption");
                        engine.playSound();
                    }
                } else {
                    if (!engine.isPlaying()) {
                        Log.d(TAG,"Resuming audio after interruption");
                        engine.playSound();
                    }
                }
                // Tells the app to redraw, whichever branch ran above.
                engine.notifyApp("REFRESH_VIEWS", null);
            }
        }
    }

    /**
     * Gives a client one second to bind again. TimerTask runs on the Timer's own thread and reads
     * _appClientCount there; if still zero, stopSelf is called. Any earlier timer is cancelled
     * first, so at most one is pending.
     */
    private void startClientReturnTimer() {
        stopClientReturnTimer();

        _clientReturnTimer = new Timer();
        _clientReturnTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean clientReturned = isAppClientBound();
                if (!clientReturned) {
                    Log.e(TAG, "Clients has not yet returned, shutting down.");
                    stopSelf();
                }
            }
        }, 1000);
    }

    private void stopClientReturnTimer() {
        if (_clientReturnTimer != null) {
            _clientReturnTimer.cancel();
            _clientReturnTimer = null;
        }
    }

    /**
     * Idempotent because of the null check. The same receiver instance is registered twice: once
     * non-exported with the context for system time broadcasts and service actions, once with
     * LocalBroadcastManager for in-app actions, so onReceive serves both sources.
     */
    private void registerServiceReceiver() {
        if (_serviceReceiver == null) {
            _serviceReceiver = new WhiteNoiseReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WhiteNoiseReceiver.ACTION_SERVICE_SHUTDOWN);
            filter.addAction(WhiteNoiseReceiver.ACTION_ALARM_SHUTDOWN);
            filter.addAction(WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            ContextCompat.registerReceiver(this, _serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter localFilter = new IntentFilter();
            localFilter.addAction("REFRESH_VIEWS");
            localFilter.addAction("EVENT_SCHEDULER_UPDATE");
            localFilter.addAction("EXIT_APP");
            localFilter.addAction("ALARM_START");
            localFilter.addAction("BEGIN_AUDIO_INTERRUPTION");
            localFilter.addAction("END_AUDIO_INTERRUPTION");
            localFilter.addAction("INIT_COMPLETE");
            LocalBroadcastManager.getInstance(this).registerReceiver(_serviceReceiver, localFilter);
        }
    }

    private void unregisterServiceReceiver() {
        if (_serviceReceiver != null) {
            // Must mirror both registrations; the receiver is removed from the context and from
            // LocalBroadcastManager before the field is cleared.
            unregisterReceiver(_serviceReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(_serviceReceiver);
            _serviceReceiver = null;
        }
    }

    /**
     * Does nothing before initialization. Playback restarts when "engine_playing" was saved true
     * and background audio is allowed, or when _playOnReturn is set. Example: engine_playing true,
     * background allowed, nothing playing, so playSound runs. A running alarm blocks the restart,
     * but _playOnReturn is still cleared.
     */
    private void resumePlayIfNeeded() {
        // Make sure we are initialized.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isInitialized()) {
            // Whether the engine was left playing.
            boolean bgAudio = AppSettings.sharedInstance(this).getBooleanForKey("engine_playing", false);

            boolean playing = engine.isPlaying();
            boolean alarmPlaying = engine.isAlarmPlaying();

            // Based on state of current load, if sound is not playing, resume playback.
            if ((bgAudio && engine.isBGAudioAllowed()) || _playOnReturn) {
                _playOnReturn = false;
                if (!playing && !alarmPlaying) {
                    Log.d(TAG, "Engine was left in an abnormal state and should be playing. Attempting to restart audio. ");
                    engine.playSound();
                }
            }
        }
    }

    /**
     * Stops only when no client is bound and the engine is idle. This class's
     * overrideSessionForeground returns false, so here the path always stops sound, leaves the
     * foreground state with its notification removed, and calls stopSelf.
     */
    private void checkShutdown() {
        // Only shutdown if no clients are bound and playback has ended.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!isAppClientBound()) {
            if (!engine.isPlaying()) {
                if (overrideSessionForeground()) {
                    Log.d(TAG, "Simulating shutdown it was requested to keep service alive. ");
                    engine.stopSound();
                } else {
                    Log.d(TAG, "Shutting down service, no longer needed.");
                    engine.stopSound(false);
                    stopForegroundCompat(1000, true);
                    stopSelf();
                }
            }
        }
    }

    /**
     * Skipped unless setHasWidget(true) was called. The provider is addressed by class name with
     * an explicit update broadcast, and only when at least one widget instance exists.
     */
    private void refreshWidget() {
        if (_hasWidget) {
            ComponentName componentName = new ComponentName(this, "com.zenvira.core.widget.PlaybackWidgetProvider");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (widgetIds != null && widgetIds.length > 0) {
                Log.d(TAG, "Requesting widget update for " + widgetIds.length + " ids.");
                Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.setComponent(componentName);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                sendBroadcast(updateIntent);
            }
        }
    }

    /**
     * Returning true reports the command as handled even though it is only stored; the
     * INIT_COMPLETE branch replays it later.
     */
    @Override
    protected boolean handleCommand(Intent intent) {
        // Don't allow commands until initial engine setup is run.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isInitialized()) {
            Log.i(TAG, "Received start command while initializing, delaying until initialization is complete.");
            _delayedCommand = intent;
            return true;
        }

        // Pass-through to super. Base class takes over handling of the command.
        return super.handleCommand(intent);
    }

    /**
     * Each method returns true to consume the matching session command and stop the service's
     * default handling.
     */
    public interface SessionControlInterceptor {
        boolean onSessionPlay();

        boolean onSessionStop();

        boolean onSessionTogglePlay();
    }

    @Override
    protected boolean isSessionPlaying() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        return engine.isPlaying();
    }

    /**
     * The engine is destroyed before stopSelf, and System.exit then ends the process at once.
     */
    public void killService() {
        // Destroy the engine.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.destroy();

        stopSelf();
        System.exit(0);
    }

    /**
     * Skipped while an alarm plays or when the play item has no scene. New artwork is requested
     * only when the holder has no bitmap or its tag differs from the scene uid; release resets the
     * tag to empty, so a released holder always reloads.
     */
    protected void loadArtworkIfNeeded() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);

        if (engine.isAlarmPlaying())
            return;

        ScenePlay playItem = engine.getPlayItem();
        SoundScene scene = playItem.scene();
        if (scene == null)
            return;

        String sceneUid = scene.uid;

        // Request artwork for the current scene.
        if (_artworkHolder != null) {
            if (_artworkHolder.bitmap() == null || !_artworkHolder.tag().equals(sceneUid)) {
                // Engine-supplied art is used as is and marked not to be recycled when the holder
                // releases it.
                Bitmap mediaArt = engine.getDefaultMediaArtwork();
                if (mediaArt != null) {
                    Log.d(TAG, "Using supplied media art.");
                    _artworkHolder.set(sceneUid, mediaArt);
                    _artworkHolder.setRecycleOnRelease(false);
                } else {
                    Log.d(TAG, "Fetching media art for scene");

                    // Defaults to 160 run through Utils.getPixelsForDensity with customSize false
                    // below API 30; on API 30 and above the size becomes a fixed 80 and customSize
                    // true.
                    int iconSize = (int) Utils.getPixelsForDensity(this, 160);
                    boolean customSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

                    // Use a smaller thumbnail on API 30 and up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        customSize = true;
                        iconSize = 80;
                    }
                    _artworkHolder.load(sceneUid, scene, iconSize, customSize, new ArtworkLoadedListener(this));
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media browser binds return null so they are neither counted as clients nor given
        // mBinder.
        String action = intent.getAction();
        // Media browser binds are not handled here.
        if ("android.media.browse.MediaBrowserService".equals(action)) {
            return null;
        }
        handleOnBind(intent);
        return mBinder;
    }

    /**
     * The artwork holder exists before the receiver is registered, so a REFRESH_VIEWS arriving
     * early can load artwork. The disable_remote_controls setting is read only here, so a later
     * change takes effect only on the next create.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create artwork holder.
        _artworkHolder = new ArtworkHolder(this);

        registerServiceReceiver();

        // Start listening for events.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.startEventUpdateTimer();

        // Configure remote controls
        AppSettings settings = AppSettings.sharedInstance(this);
        boolean ignoreAndroidRemotes = settings.getBooleanForKey("disable_remote_controls", false);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.setIgnoreRemoteControls(ignoreAndroidRemotes);

        resumePlayIfNeeded();

        // Build current artwork
        loadArtworkIfNeeded();

        Log.d(TAG, "Service created.");
    }


    /**
     * The receiver is unregistered first so no broadcast can reach a half-torn-down service, then
     * artwork is released, sound and the event timer stopped, and super runs last.
     */
    @Override
    public void onDestroy() {
        unregisterServiceReceiver();

        if (_artworkHolder != null) {
            _artworkHolder.release();
            _artworkHolder = null;
        }

        // stop listening update events.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound();
        engine.stopEventUpdateTimer();

        super.onDestroy();

        Log.d(TAG, "Service destroyed.");
    }

    @Override
    protected void onSessionPlay(Bundle extras) {
        Log.d(TAG, "Media Session Play");

        if (_controlInterceptor != null) {
            if (_controlInterceptor.onSessionPlay()) {
                return;
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isPlaying()) {
            engine.playSound();
            refreshService();
        }
    }

    @Override
    protected void onSessionStop(boolean fromMediaControl) {
        Log.d(TAG, "Media Session Stop (pause: " + fromMediaControl + ")");

        if (_controlInterceptor != null) {
            if (_controlInterceptor.onSessionStop()) {
                return;
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            engine.stopSound();
            refreshService();
        }
    }

    @Override
    protected void refreshSessionMeta() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

        String appShort = Utils.getAppName(this);
        String appDescription = getString(R.string.zenvira);

        String nextEvent;
        boolean alarmPlaying = engine.isAlarmPlaying();
        if (alarmPlaying) {
            nextEvent = getString(R.string.alarm_activated);
        } else {
            SoundScene scene = engine.getPlayItem().scene();
            if (scene == null || !scene.valid()) {
                scene = engine.getPlayingScene();
            }
            nextEvent = scene != null ? scene.name : appShort;
        }

        Bitmap artwork = getArtwork();

        // Update the session metadata.
        session.setSessionMetaInfo(nextEvent, appShort, appDescription, artwork);
    }

    @Override
    protected void refreshSessionPlaybackState() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

        boolean playing = engine.isPlaying();
        boolean alarmPlaying = engine.isAlarmPlaying();
        boolean state = playing || alarmPlaying;
        float playbackSpeed = !state ? 0.0f : 1.0f;
        long position = 0; // Always endless.

        session.setSessionPlaybackState(
                !state ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING,
                playbackSpeed,
                position,
                getSupportedSessionControlFlags());
    }

    @Override
    protected Notification buildMediaNotification() {
        // Make sure we are initialized.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (!engine.isInitialized()) {
            return buildLoadingNotification();
        }

        // If the alarm is playing, different title and text will show.
        boolean alarmPlaying = engine.isAlarmPlaying();
        String appShort = getString(R.string.app_name);
        String nextEvent;
        // The content text is the next active event's short description in 12- or 24-hour form, or
        // empty when none is scheduled.
        Event event = engine.getEventScheduler().getNextEventWithActive(true);
        nextEvent = event != null ? event.getShortDescription(Utils.is24HourTime(this)) : "";

        AppSettings settings = AppSettings.sharedInstance(this);
        boolean ignoreRemote = settings.getBooleanForKey("disable_remote_controls", false);
        boolean limitedRemote = settings.getBooleanForKey("allow_play_control", false);

        // Build the notification itself.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");
        int smallIcon = R.drawable.ic_notification;

        builder.setShowWhen(false);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(appShort);
        builder.setContentText(nextEvent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(false);
        // The notification can only be swiped away when the base class reports no foreground need.
        builder.setOngoing(isForegroundNeeded());

        String appName = appShort;

        if (alarmPlaying) {
            appName = engine.isMusicPlaying() ? getString(R.string.event_music_alarm) : getString(R.string.alarm_activated);

            // Setup main content intent.
            Intent showAppIntent = new Intent();
            showAppIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.sleep.SleepActivity");
            showAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request codes 1 to 3 here, and 5 for the delete intent, keep these PendingIntents
            // from matching one another and overwriting each other's extras.
            PendingIntent pendingIntent = PendingIntentCompat.getActivity(this, 1, showAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Intent dismissIntent = new Intent("ALARM_NOTIFICATION_DISMISS");
            dismissIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");

            PendingIntent dismissPendingIntent = PendingIntentCompat.getBroadcast(this, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_stat_alarm_dismiss, getString(R.string.dismiss), dismissPendingIntent);

            Intent snoozeIntent = new Intent("ALARM_NOTIFICATION_SNOOZE");
            snoozeIntent.setClassName(getPackageName(), "com.zenvira.whitenoise.app.AlarmReceiver");

            PendingIntent snoozePendingIntent = PendingIntentCompat.getBroadcast(this, 3, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_stat_alarm_snooze, getString(R.string.snooze), snoozePendingIntent);

        } else {

            // Grab the currently selected sound scene. If no sound scene is set as the current scene, use the
            // last played scene.
            ScenePlay playItem = engine.getPlayItem();
            WNSoundsData scene = playItem.scene();
            if (scene == null) {
                scene = engine.getPlayingScene();
            }

            if (scene != null) {
                // Mixes get a fixed "custom mix" label instead of a scene name.
                appName = scene.isMix() ? getString(R.string.custom_mix) : scene.localizedName();
            }

            if (!ignoreRemote) {
                PendingIntent prevPendingIntent = null;
                if (!limitedRemote) {
                    prevPendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 2, "ACTION_PREVIOUS");
                    builder.addAction(R.drawable.media_stat_prev, getString(R.string.prev), prevPendingIntent);
                }

                PendingIntent playPausePendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 4, "ACTION_PLAY_PAUSE");
                // The play item's own playing flag also counts, so the button shows pause while
                // the item reports playing even if the engine is stopped.
                boolean isPlaying = engine.isPlaying() || playItem.playing();
                builder.addAction(isPlaying ? R.drawable.media_stat_pause : R.drawable.media_stat_play, isPlaying ? getString(R.string.pause) : getString(R.string.play), playPausePendingIntent);

                PendingIntent nextPendingIntent = null;
                if (!limitedRemote) {
                    nextPendingIntent = SimpleRemoteControlReceiver.buildActionIntent(this, 3, "ACTION_NEXT");
                    builder.addAction(R.drawable.media_stat_next, getString(R.string.next), nextPendingIntent);
                }
            }

            // Set the content intent.
            Intent intent = Utils.getLauncherIntent(this);
            if (intent != null) {
                PendingIntent pendingIntent = PendingIntentCompat.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }
        }

        // Replaces the app-name title set earlier with the alarm or scene label.
        builder.setContentTitle(appName);

        Bitmap bmp = getArtwork();
        if (bmp != null) {
            builder.setLargeIcon(bmp);
        }

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        MediaSessionCompat.Token sessionToken = session.getSessionToken();

        if (sessionToken != null) {
            MediaStyle style = new MediaStyle();
            // The style is attached to the builder before the session token is set on it; both
            // affect the same style object.
            builder.setStyle(style);
            style.setMediaSession(sessionToken);

            if (!ignoreRemote && !alarmPlaying) {
                if (limitedRemote) {
                    style.setShowActionsInCompactView(0);
                } else {
                    style.setShowActionsInCompactView(0, 1, 2);
                }
            }
        }

        // Builds the delete action from the package name, so it differs per installed package.
        String action = getPackageName() + ".";
        Intent deleteIntent = new Intent(action + "ACTION_DELETE");
        // FLAG_CANCEL_CURRENT drops any earlier delete PendingIntent each time the notification is
        // rebuilt.
        builder.setDeleteIntent(PendingIntentCompat.getBroadcast(this, 5, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder.build();
    }

    /**
     * Falls back to the app icon whenever the holder is missing or has no bitmap, including after
     * a failed load.
     */
    protected Bitmap getArtwork() {
        if (_artworkHolder != null && _artworkHolder.hasBitmap()) {
            return _artworkHolder.bitmap();
        }

        return Utils.getAppIcon(this);
    }

    private int getAppClientCount() {
        return _appClientCount;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        _appClientCount -= 1;
        if (_appClientCount < 0)
            _appClientCount = 0;

        checkShutdown();
        Log.d(TAG, "Client unbind with intent: " + intent + " -- Total number of clients: " + getAppClientCount());
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Media browser binds are not counted, as in onBind.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            return;
        }
        handleOnBind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(TAG, "Service task removed.");

        // When the task is removed, the service should also stop sound and exit.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            Log.d(TAG, "Stopping sound from task removal.");
            engine.stopSound();
        }
        stopForegroundCompat(getNotificationId(), true);
        stopSelf();
    }

    @Override
    protected boolean onSessionInterrupted(int type) {
        boolean isTransient = type == 1;

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);

        if (engine.isManagingRinger()) {
            Log.d(TAG, "Ignoring audio interruption. (Prevent interruptions is enabled.)");
            return true;
        }

        boolean shouldPause = false;
        if (isTransient) {
            shouldPause = engine.isPlaying();
            session.setPlaybackInterrupted(shouldPause);
        }

        // Pause audio playback.
        if (shouldPause) {
            engine.stopSound();
            refreshService();

            engine.notifyApp("BEGIN_AUDIO_INTERRUPTION", null);
            engine.notifyApp("REFRESH_VIEWS", null);
        }
        return true;
    }

    @Override
    protected boolean onSessionInterruptionEnded() {
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        Log.d(TAG, "Gained audio focus. Should Resume: " + session.isPlaybackInterrupted());
        if (session.isPlaybackInterrupted()) {
            WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
            if (engine.isBGAudioAllowed()) {
                Log.d(TAG,"Resuming audio after interruption.");
                engine.playSound();
                refreshService();
            }

            Bundle extras = new Bundle();
            extras.putBoolean("audio_interrupted", session.isPlaybackInterrupted());
            engine.notifyApp("END_AUDIO_INTERRUPTION", extras);
            engine.notifyApp("REFRESH_VIEWS", null);

            session.setPlaybackInterrupted(false);
        }

        return true;
    }

    @Override
    protected boolean onSessionInterruptedDuck() {
        // Ducking is not handled.
        return false;
    }

    @Override
    protected boolean overrideSessionForeground() {
        return false;
    }

    @Override
    protected void onSessionRewind() {
        // Unused.
    }

    @Override
    protected void onSessionFastForward() {
        // Unused.
    }

    @Override
    protected void onSessionSeekTo(long position) {
        // Unused.
    }

    @Override
    protected void onSessionTogglePlay() {
        Log.d(TAG, "Media Session TogglePlay");

        if (_controlInterceptor != null) {
            if (_controlInterceptor.onSessionTogglePlay()) {
                return;
            }
        }

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        if (engine.isPlaying()) {
            engine.stopSound();
        } else {
            engine.playSound();
        }
        refreshService();
    }

    @Override
    protected void onSessionSkipNext() {
        Log.d(TAG, "Media Session Skip Next");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound(false);
        engine.nextScene(true);
        refreshService();
    }

    @Override
    protected void onSessionSkipPrevious() {
        Log.d(TAG, "Media Session Skip Previous");

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(this);
        engine.stopSound(false);
        engine.prevScene(true);
        refreshService();
    }

    /**
     * Holds one artwork bitmap keyed by a tag (a scene uid). load fills it asynchronously through
     * a Picasso target; set fills it directly. release clears the tag and bitmap and recycles the
     * bitmap only when marked recyclable.
     */
    static class ArtworkHolder {

        public interface LoadCompleteListener {
            void onArtworkLoaded(Bitmap bitmap);
        }

        private final Context _context;
        private Bitmap _artwork;
        private String _tag = "";
        private boolean _recycle = false;
        private LoadCompleteListener _listener = null;
        private Target _innerTarget = null;
        private boolean _loading = false;

        public ArtworkHolder(Context context) {
            _context = context;
        }

        /**
         * Returns early for a null scene or while a load with the same tag is running, so repeated
         * refreshes do not start duplicate fetches. The target is kept in a field because Picasso
         * holds targets only weakly.
         */
        public void load(String tag, SoundScene scene, int targetSize, boolean customSize, LoadCompleteListener listener) {
            if (scene == null)
                return;

            if (tag.equals(_tag) && isLoading()) {
                return;
            }

            setLoading(true);
            setTag(tag);
            _listener = listener;

            // Create bitmap target.
            _innerTarget = new Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On failure the bitmap is cleared and the listener gets null, which the
                    // service ignores.
                    setBitmap(null);
                    setLoading(false);
                    if (_listener != null) {
                        _listener.onArtworkLoaded(null);
                    }
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    setBitmap(bitmap);
                    setLoading(false);
                    if (_listener != null) {
                        _listener.onArtworkLoaded(bitmap);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Load scene with desired target size.
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoTarget(_context, scene, targetSize, customSize, _innerTarget);
        }

        /**
         * Releasing first recycles the previous bitmap if it was marked recyclable, before the new
         * tag and bitmap are stored. The loading flag is left unchanged.
         */
        public void set(String tag, Bitmap artwork) {
            release();
            setTag(tag);
            setBitmap(artwork);
        }

        public boolean hasBitmap() {
            return _artwork != null;
        }

        public Bitmap bitmap() {
            return _artwork;
        }

        /**
         * Resetting the tag to empty means the next tag comparison fails, so a new load is
         * requested.
         */
        public void release() {
            if (_artwork != null && _recycle) {
                ImageUtils.recycleBitmapIfNeeded(_artwork);
            }
            _tag = "";
            _artwork = null;
        }

        public boolean isLoading() {
            return _loading;
        }

        public void setBitmap(Bitmap artwork) {
            _artwork = artwork;
        }

        public String tag() {
            return _tag;
        }

        public void setTag(String tag) {
            _tag = tag;
        }

        public void setLoading(boolean loading) {
            _loading = loading;
        }

        public void setRecycleOnRelease(boolean recycle) {
            _recycle = recycle;
        }
    }

}
