/*
 * Base media service that keeps playback in the foreground with a notification while it is needed,
 * and turns start intents, media-button intents and shared SimpleAudioSession events into calls on
 * abstract playback hooks that a subclass supplies. Start intents pass through onStartCommand into
 * handleCommand, and session events pass through onReceiveAudioSessionEvent. Both end in
 * refreshService, which asks isForegroundNeeded and either enters the foreground or detaches and
 * reposts or cancels the notification. The flags _inForeground, _notificationVisible and
 * _lockForeground carry that state between calls. On API 26 and later, creation and each start
 * command hold a six-second foreground lock, which a posted LockForegroundRunnable releases.
 */
package com.zenvira.whitenoise.common.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.pro.R;
import com.zenvira.library.helpers.PendingIntentCompat;
import com.zenvira.library.utils.NotificationUtils;
import com.zenvira.library.utils.Utils;

import java.util.List;

abstract public class SimpleMediaService extends MediaBrowserServiceCompat implements SimpleAudioSession.AudioSessionEventListener {

    public static final String TAG = "SimpleMediaService";

    /**
     * Id for both the media notification and the foreground service; it stays 1000 until
     * setNotificationId replaces it with a positive value.
     */
    private int _notificationId = 1000;
    /**
     * True after a successful startForegroundCompat, and false once the notification is removed or
     * a null notification is passed. refreshNotification posts only while it is true, so a
     * detached but still shown notification keeps updating, while one never shown stays cancelled.
     */
    private boolean _notificationVisible = false;
    private boolean _inForeground = false;
    /**
     * Held for six seconds after creation and after each start command on API 26 and later, so
     * isForegroundNeeded returns true even when nothing is playing.
     */
    private boolean _lockForeground = false;

    /**
     * Handler and task of the pending lock release; lockInForegroundIfNeeded sets both together
     * and cancelLockForegroundCallback clears both together.
     */
    private Handler _lockHandler;
    private Runnable _lockRunnable;
    private DeleteReceiver _deleteReceiver;

    /**
     * Static entry point used by LockForegroundRunnable, because releaseForegroundLock is private.
     */
    public static void unlockFromForeground(SimpleMediaService service) {
        service.releaseForegroundLock();
    }

    /**
     * Hooks the subclass supplies. A null notification from buildMediaNotification makes
     * refreshService fall back to the loading notification when the foreground is needed.
     * onSessionInterrupted and onSessionInterruptionEnded return true when the subclass dealt with
     * the event itself, which skips the default stop or resume in onReceiveAudioSessionEvent. A
     * true result from overrideSessionForeground forces the foreground.
     */
    abstract protected Notification buildMediaNotification();
    abstract protected boolean isSessionPlaying();
    abstract protected boolean onSessionInterrupted(int type);
    abstract protected boolean onSessionInterruptedDuck();
    abstract protected boolean onSessionInterruptionEnded();
    abstract protected boolean overrideSessionForeground();
    abstract protected void onSessionFastForward();
    abstract protected void onSessionPlay(Bundle extras);
    abstract protected void onSessionRewind();
    abstract protected void onSessionSeekTo(long position);
    abstract protected void onSessionSkipNext();
    abstract protected void onSessionSkipPrevious();
    abstract protected void onSessionStop(boolean fromUserAction);
    abstract protected void onSessionTogglePlay();
    abstract protected void refreshSessionMeta();
    abstract protected void refreshSessionPlaybackState();

    @Override
    public void onCreate() {
        super.onCreate();

        // The service listens on the shared session for its whole life; onDestroy stops the
        // session and removes the listener again.
        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        session.addSessionEventListener(this);
        session.startSession();

        // Publishes the session token so media browser clients reach this session; a missing token
        // is skipped and any failure is only logged, so creation continues.
        try {
            MediaSessionCompat.Token token = session.getSessionToken();
            if (token != null) {
                this.setSessionToken(token);
            }
        } catch (Exception e) {
            com.zenvira.library.Log.e(TAG, "Failed to set media session token on service.");
        }

        // Metadata and playback state are refreshed before lockInForegroundIfNeeded builds the
        // first notification.
        refreshSessionMeta();
        refreshSessionPlaybackState();

        // The receiver has to be registered before any notification carrying its delete intent is
        // shown.
        registerDeleteReceiver();
        // The "media" channel the notifications are posted to must exist before the first one.
        NotificationUtils.createMediaChannel(this);
        // On API 26 and later this enters the foreground at once through refreshService, with the
        // media notification or the loading notification.
        lockInForegroundIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // Stops the shared session and detaches this listener, undoing what onCreate set up.
        session.stopSession();
        session.removeSessionEventListener(this);

        unregisterDeleteReceiver();

        // Leaves the foreground and removes the notification, then cancels the pending lock
        // release so LockForegroundRunnable cannot call refreshService on the destroyed service.
        stopForegroundCompat(_notificationId, true);
        cancelLockForegroundCallback();

        // The lock is cleared even if no callback was pending.
        _lockForeground = false;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A null root makes MediaBrowserServiceCompat refuse the browser connection.
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only binds carrying the media browser service action reach MediaBrowserServiceCompat;
        // any other action, including ACTION_REFRESH, gets a null binder.
        final String action = intent.getAction();
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }

        return null;
    }

    /**
     * Maps an action made of the package name plus a suffix such as .ACTION_PLAY onto the matching
     * session hook, compared case-insensitively, then refreshes the foreground state and metadata.
     * It returns true only for a recognised action. An empty or missing action, or a null intent,
     * only refreshes the service and returns false, which makes onStartCommand stop the service.
     */
    protected boolean handleCommand(Intent intent) {
        String action = null;
        Bundle extras = null;

        if (intent != null) {
            action = intent.getAction();
            extras = intent.getExtras();
        }

        if (action == null || action.length() == 0) {
            refreshService();
            return false;
        }

        boolean commandHandled = false;
        boolean handleAutoPlay = false;

        // auto_play is set by SimpleServiceUtils.sendAction. Play, pause and toggle clear it
        // because they decide playback themselves, while stop, skip, rewind, fast forward, seek
        // and refresh keep it.
        if (extras != null) {
            handleAutoPlay = extras.getBoolean("auto_play");
        }

        String lp = getPackageName() + ".";
        if (action.equalsIgnoreCase(lp + "ACTION_PLAY_PAUSE")) {
            onSessionTogglePlay();
            commandHandled = true;
            handleAutoPlay = false;
        } else if (action.equalsIgnoreCase(lp + "ACTION_PLAY")) {
            onSessionPlay(extras);
            commandHandled = true;
            handleAutoPlay = false;
        } else if (action.equalsIgnoreCase(lp + "ACTION_PAUSE")) {
            // Pause and stop both end in onSessionStop; only the fromUserAction flag tells them
            // apart, and it is true for pause.
            onSessionStop(true);
            commandHandled = true;
            handleAutoPlay = false;
        } else if (action.equalsIgnoreCase(lp + "ACTION_STOP")) {
            onSessionStop(false);
            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_PREVIOUS")) {
            onSessionSkipPrevious();
            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_NEXT")) {
            onSessionSkipNext();
            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_REWIND")) {
            onSessionRewind();
            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_FAST_FORWARD")) {
            onSessionFastForward();
            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_SEEK_TO")) {
            // -1 marks a missing seek_pos. An ACTION_SEEK_TO intent with no extras still counts as
            // handled, but no seek happens.
            long position = -1;
            if (extras != null) {
                position = extras.getLong("seek_pos", -1);
            }

            if (position >= 0) {
                onSessionSeekTo(position);
            }

            commandHandled = true;
        } else if (action.equalsIgnoreCase(lp + "ACTION_REFRESH") ||
                action.equalsIgnoreCase("ACTION_REFRESH")) {
            // Refresh needs no hook; the unprefixed form is what SimpleServiceUtils.startService
            // sends.
            commandHandled = true;
        }

        // Example: ACTION_NEXT with auto_play true while nothing plays first skips, then starts
        // playback with the same extras.
        if (commandHandled && handleAutoPlay && !isSessionPlaying()) {
            // The intent asked for playback to start, but the handled command did not start it.
            onSessionPlay(extras);
        }

        // Runs for every recognised or unknown action, so the notification and foreground state
        // follow the effect of the hook.
        refreshService();
        refreshSessionMeta();

        return commandHandled;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        com.zenvira.library.Log.i(TAG, "Received start command with intent: " + intent + " flags: " + flags + " startId: " + startId);

        // Taking the lock first puts the service in the foreground right away on API 26 and later,
        // whichever branch below ends the command, as a service started with
        // startForegroundService must do promptly.
        lockInForegroundIfNeeded();

        SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
        // Checked before anything else, so intents accepted here never reach handleCommand or the
        // stop paths.
        if (session.handleMediaIntent(intent) != null) {
            com.zenvira.library.Log.d(TAG, "Received start command from MediaButton and will be handled by MediaButtonReceiver.");
            refreshService();

            // The intent is handled by MediaButtonReceiver. Return early.
            return Service.START_STICKY;
        }

        // A redelivered intent stops the foreground service.
        if ((flags & Service.START_FLAG_REDELIVERY) != 0) {
            com.zenvira.library.Log.d(TAG, "Received redelivered intent in start command. Stopping foreground service.");
            // Uses the framework stopForeground rather than stopForegroundCompat, so _inForeground
            // and _notificationVisible keep their values.
            stopForeground(true);
            return START_NOT_STICKY;
        }

        // A missing intent is logged as (null), which cannot match ACTION_STOP_SERVICE.
        String action;
        if ((intent != null)) {
            action = intent.getAction();
        } else {
            action = "(null)";
        }

        // The stop action is compared without the package prefix, matching what
        // SimpleServiceUtils.stopService sends.
        if (SimpleServiceUtils.ACTION_STOP_SERVICE.equals(action)) {
            com.zenvira.library.Log.d(TAG, "Received intent to stop service in start command. Stopping foreground service.");

            stopForegroundCompat(getNotificationId(), true);

            stopSelf();

            return Service.START_NOT_STICKY;
        }

        // A recognised action keeps the service sticky. An unrecognised or empty one, including a
        // null intent that reaches this point, falls through and stops the service.
        if (this.handleCommand(intent)) {
            com.zenvira.library.Log.d(TAG, "Received and handled start command: " + action);
            return Service.START_STICKY;
        }

        com.zenvira.library.Log.w(TAG, "Unhandled start command: " + action + " Stopping service.");

        // Unhandled intent, we should stop ourselves.
        stopForegroundCompat(_notificationId, true);
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    /**
     * Placeholder notification used when the service has to be in the foreground but
     * buildMediaNotification returned no notification.
     */
    protected Notification buildLoadingNotification() {
        // Posted on the media channel created in onCreate. Tapping it opens the launcher activity
        // when one exists, and dismissing it broadcasts the DeleteReceiver action, which stops the
        // service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media");

        String title = getString(R.string.init_warming_up);
        String text = getString(R.string.loading);

        builder.setShowWhen(false);
        builder.setSmallIcon(R.drawable.ic_notification);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory("");

        Intent launch = Utils.getLauncherIntent(this);
        if (launch != null) {
            builder.setContentIntent(PendingIntentCompat.getActivity(this, 1, launch, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        String lp = getPackageName() + ".";
        Intent deleteIntent = new Intent(lp + SimpleMediaService.DeleteReceiver.ACTION_DELETE);

        // FLAG_CANCEL_CURRENT replaces any earlier delete PendingIntent that has this request
        // code.
        builder.setDeleteIntent(PendingIntentCompat.getBroadcast(this, 5, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        return builder.build();
    }

    /**
     * Example: right after a start command on API 26 and later, nothing plays but the lock makes
     * this true for six seconds; once LockForegroundRunnable releases the lock, the result depends
     * on the session checks alone.
     */
    protected boolean isForegroundNeeded() {
        // Foreground is needed while playing, while interrupted, when the subclass overrides it
        // or while the foreground lock is held.

        if (isSessionPlaying()) {
            return true;
        }

        if (isSessionInterrupted()) {
            return true;
        }

        if (overrideSessionForeground()) {
            return true;
        }

        if (isForegroundLocked()) {
            return true;
        }

        return false;
    }

    protected boolean isInForeground() {
        return _inForeground;
    }

    protected boolean isForegroundLocked() {
        return _lockForeground;
    }

    protected boolean isSessionInterrupted() {
        return SimpleAudioSession.sharedInstance(this).isSessionInterrupted();
    }

    /**
     * Restarts the lock window. Any pending release is cancelled first, so an older callback
     * cannot end a newer lock early. Example: start commands at 0 s and 4 s hold the lock until 10
     * s.
     */
    protected void lockInForegroundIfNeeded() {
        if (Build.VERSION.SDK_INT >= 26) {
            com.zenvira.library.Log.i(TAG, "ForegroundFix -- Locking service in foreground for at least 5 seconds.");
            cancelLockForegroundCallback();

            _lockForeground = true;
            refreshService();

            // Keep the foreground service active for the next 6 seconds.
            _lockHandler = new Handler(Looper.getMainLooper());
            _lockRunnable = new LockForegroundRunnable(this);
            // 1000 * 6 = 6000 ms; the release then runs on the main thread through
            // LockForegroundRunnable.
            _lockHandler.postDelayed(_lockRunnable, 1000 * 6);
        }
    }

    /**
     * Inner, non-static receiver, so it can stop the enclosing service. It ignores null input and
     * any action other than the package-prefixed delete action, which it compares
     * case-insensitively.
     */
    protected class DeleteReceiver extends BroadcastReceiver {

        /**
         * Suffix appended to the package name to form the full broadcast action, both in the
         * filter and in buildLoadingNotification.
         */
        public static final String ACTION_DELETE = "ACTION_DELETE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) return;

            String lp = context.getPackageName() + ".";
            if (action.equalsIgnoreCase(lp + ACTION_DELETE)) {
                com.zenvira.library.Log.d(TAG, "Shutting down from delete action.");

                stopForegroundCompat(_notificationId, true);
                stopSelf();
            }
        }
    }

    private void registerDeleteReceiver() {
        // The null check keeps this to one registered receiver per service instance until
        // unregisterDeleteReceiver clears the field.
        if (_deleteReceiver == null) {
            String lp = getPackageName() + ".";

            IntentFilter dFilter = new IntentFilter();
            dFilter.addAction(lp + DeleteReceiver.ACTION_DELETE);

            _deleteReceiver = new DeleteReceiver();

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the
            // notification's own delete intent.
            ContextCompat.registerReceiver(
                    this, _deleteReceiver, dFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterDeleteReceiver() {
        if (_deleteReceiver != null) {
            // Nulling the field allows a later registerDeleteReceiver and stops a second call from
            // unregistering again.
            unregisterReceiver(_deleteReceiver);
            _deleteReceiver = null;
        }
    }

    /**
     * Does nothing when no release is pending; otherwise it removes the release and clears both
     * fields, so a later lockInForegroundIfNeeded starts afresh.
     */
    protected void cancelLockForegroundCallback() {
        if (_lockHandler != null && _lockRunnable != null) {
            _lockHandler.removeCallbacks(_lockRunnable);

            _lockHandler = null;
            _lockRunnable = null;
        }
    }

    /**
     * Clears the lock and re-evaluates; if nothing else needs the foreground, refreshService
     * detaches the service and reposts or cancels its notification.
     */
    private void releaseForegroundLock() {
        com.zenvira.library.Log.i(TAG, "ForegroundFix -- Unlocking service from foreground.");
        _lockForeground = false;
        refreshService();
    }

    /**
     * Sets the notification id. any value > 0 can be used. This can be changed to move your service to a new
     * notification id. Make sure you call refreshService to refresh it.
     */
    protected void setNotificationId(int notificationId) {
        // Values of 0 or below are ignored, so setNotificationId(0) keeps 1000; the new id takes
        // effect on the next refresh.
        if (notificationId > 0) {
            _notificationId = notificationId;
        }
    }

    /**
     * Returns the notification ID currently in use. If you need to switch this or change the ID dynamically
     * please use {@link #setNotificationId(int)} to do so.
     */
    protected int getNotificationId() {
        return _notificationId;
    }

    /**
     * Posts the notification while it is visible, otherwise cancels the notification with the given id.
     */
    protected void refreshNotification(int notificationId, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // A null notification, or one that startForegroundCompat never made visible, is cancelled
        // rather than posted.
        if (notification != null && _notificationVisible) {
            notificationManager.notify(notificationId, notification);
        } else {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Same as refreshNotification without any notificationId passed will use the ID defined by {@link #setNotificationId(int)}.
     */
    protected void refreshNotification() {
        Notification notification = buildMediaNotification();
        refreshNotification(getNotificationId(), notification);
    }

    /**
     * Single place that reconciles foreground state. When the foreground is needed, a notification
     * is guaranteed, falling back to the loading one. Otherwise the service detaches and leaves
     * the notification shown, and the fresh notification is reposted if it was visible, or
     * cancelled if it was not.
     */
    protected void refreshService() {
        boolean isForegroundNeeded = isForegroundNeeded();
        Notification notification = buildMediaNotification();

        if (isForegroundNeeded && notification == null) {
            notification = buildLoadingNotification();
        }

        if (isForegroundNeeded && notification != null) {
            startForegroundCompat(getNotificationId(), notification);
        } else {
            stopForegroundCompat(getNotificationId(), false);
            refreshNotification(getNotificationId(), notification);
        }
    }

    /**
     * On success both flags become true; a thrown exception is only logged and leaves them
     * unchanged. A null notification instead marks the notification invisible and cancels any
     * shown one.
     */
    protected void startForegroundCompat(int notificationId, Notification notification) {
        if (notification != null) {
            com.zenvira.library.Log.d(TAG, "Starting service in foreground with notification id: " + notificationId);

            try {
                // Android Q and later take the media playback service type through the helper's
                // three-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundServiceHelper.startForegroundWithType(
                            this, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(notificationId, notification);
                }

                _inForeground = true;
                _notificationVisible = true;
            } catch (Exception e) {
                Log.exception(TAG, "Failed to start service in foreground.", e);
            }

        } else {
            Log.e(TAG, "Failed to start service in foreground: Invalid notification!");

            _notificationVisible = false;
            refreshNotification(notificationId, null);
        }
    }

    protected void stopForegroundCompat(int notificationId, boolean removeNotification) {
        com.zenvira.library.Log.d(TAG, "Removing service from foreground.");

        // REMOVE takes the notification away together with the foreground state; DETACH keeps it
        // shown but no longer tied to the service.
        int removeType = removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH;
        ServiceCompat.stopForeground(this, removeType);

        // Not attached to foreground anymore.
        _inForeground = false;

        // Cancels before clearing the flag; refreshNotification cancels on a null notification
        // whatever the flag says.
        if (removeNotification && _notificationVisible) {
            com.zenvira.library.Log.d(TAG, "Removing notification");

            refreshNotification(notificationId, null);
            _notificationVisible = false;
        }
    }

    /* AudioSessionEventListener implementation */

    @Override
    public void onReceiveAudioSessionEvent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        // Playback intents go through the same action handling as start commands, so their
        // auto_play extra applies too.
        if (SimpleAudioSession.isPlaybackIntent(intent)) {
            handleCommand(intent);
            return;
        }

        if (action.equalsIgnoreCase("AUDIO_SESSION_INTERRUPTED")) {
            // When a session interruption occurs, stop session if it is active.

            int duration = intent.getIntExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 0);
            // The interruption flag read from EXTRA_EXTRA_INTERRUPTION_FLAG defaults to 0 and is
            // passed on unchanged. Setting the interrupted state before stopping is what lets
            // AUDIO_SESSION_RESUMED restart playback later; the pause and becoming-noisy paths
            // here do not set it.
            if (!onSessionInterrupted(duration) && isSessionPlaying()) {
                SimpleAudioSession.sharedInstance(this).setPlaybackInterrupted(true);
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_BECOMING_NOISY")) {
            // When the user disconnects headphones stop the session if it is playing.

            if (isSessionPlaying()) {
                onSessionStop(true);
            }
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_SHOULD_DUCK")) {
            // Duck audio. Lower volume.

            onSessionInterruptedDuck();
        } else if (action.equalsIgnoreCase("AUDIO_SESSION_RESUMED")) {
            // Interruption has ended. Resume playback if it was interrupted and the subclass
            // did not handle the end of the interruption itself.

            if (!onSessionInterruptionEnded()) {
                // Clears the interrupted state before resuming, so a repeated resume event does
                // not start playback twice; the resume intent's extras go to onSessionPlay.
                SimpleAudioSession session = SimpleAudioSession.sharedInstance(this);
                if (session.isPlaybackInterrupted()) {
                    session.setPlaybackInterrupted(false);
                    onSessionPlay(intent.getExtras());
                }
            }
        }
    }
}
