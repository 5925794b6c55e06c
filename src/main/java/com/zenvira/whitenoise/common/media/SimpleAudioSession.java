package com.zenvira.whitenoise.common.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.zenvira.library.Log;
import com.zenvira.library.helpers.PendingIntentCompat;

import java.util.ArrayList;

/**
 * The app's single media session. It owns the MediaSessionCompat that notifications, lock screens
 * and headsets talk to, holds audio focus while the session reports playing, and hands transport
 * commands, focus changes and "becoming noisy" to its listeners as intents.
 *
 * Transport commands arrive as "<package>.ACTION_*" intents (see isPlaybackIntent). The other
 * events are AUDIO_SESSION_INTERRUPTED (int extra EXTRA_EXTRA_INTERRUPTION_FLAG, 1 = transient),
 * AUDIO_SESSION_SHOULD_DUCK, AUDIO_SESSION_RESUMED and AUDIO_SESSION_BECOMING_NOISY.
 */
public class SimpleAudioSession implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "SimpleAudioSession";

    /**
     * Receives the session's events on the main thread.
     */
    public interface AudioSessionEventListener {
        void onReceiveAudioSessionEvent(Intent intent);
    }

    private static final String[] PLAYBACK_ACTIONS = {
            "ACTION_PLAY_PAUSE", "ACTION_PLAY", "ACTION_PAUSE", "ACTION_STOP", "ACTION_PREVIOUS",
            "ACTION_NEXT", "ACTION_REWIND", "ACTION_FAST_FORWARD", "ACTION_SEEK_TO"
    };

    private static SimpleAudioSession sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private final ArrayList<AudioSessionEventListener> mListeners = new ArrayList<>();

    private MediaSessionCompat mSession;
    private BroadcastReceiver mNoisyReceiver;

    // An AudioFocusRequest on API 26+, kept as Object so older platforms never load the class
    private Object mFocusRequest;
    private boolean mHasFocus = false;
    private boolean mDucked = false;

    private boolean mSessionInterrupted = false;
    private boolean mPlaybackInterrupted = false;
    private boolean mIgnoreRemoteControls = false;

    public static synchronized SimpleAudioSession sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleAudioSession(context);
        }
        return sInstance;
    }

    private SimpleAudioSession(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * True for the "<package>.ACTION_*" transport commands the session sends, which the service
     * handles like its start commands.
     */
    public static boolean isPlaybackIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }

        String action = intent.getAction();
        for (String name : PLAYBACK_ACTIONS) {
            if (action.endsWith("." + name)) {
                return true;
            }
        }
        return false;
    }

    public void addSessionEventListener(AudioSessionEventListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeSessionEventListener(AudioSessionEventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Creates the media session on first use and makes it active. Media buttons reach it through
     * SimpleRemoteControlReceiver while it is not in the foreground.
     */
    public synchronized void startSession() {
        if (mSession == null) {
            Log.d(TAG, "Starting media session.");

            ComponentName receiver = new ComponentName(mContext, SimpleRemoteControlReceiver.class);
            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonIntent.setComponent(receiver);
            // The system fills the key event into this intent, so it has to stay mutable.
            PendingIntent buttonPendingIntent = PendingIntentCompat.getBroadcast(mContext, 0, buttonIntent, 0, true);

            mSession = new MediaSessionCompat(mContext, TAG, receiver, buttonPendingIntent);
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setCallback(new SessionCallback(), mHandler);
        }

        mSession.setActive(true);
    }

    /**
     * Gives up audio focus and releases the media session. startSession creates a new one.
     */
    public synchronized void stopSession() {
        Log.d(TAG, "Stopping media session.");

        abandonAudioFocus();

        if (mSession != null) {
            mSession.setActive(false);
            mSession.release();
            mSession = null;
        }
    }

    /**
     * An inactive session gets no media buttons and holds no audio focus.
     */
    public synchronized void setActive(boolean active) {
        if (!active) {
            abandonAudioFocus();
        }

        if (mSession != null) {
            mSession.setActive(active);
        }
    }

    public synchronized MediaSessionCompat.Token getSessionToken() {
        return mSession != null ? mSession.getSessionToken() : null;
    }

    /**
     * Passes a media button intent to the session. Returns its key event, or null when the intent
     * is not a media button intent or no session exists.
     */
    public KeyEvent handleMediaIntent(Intent intent) {
        MediaSessionCompat session;
        synchronized (this) {
            session = mSession;
        }

        if (session == null) {
            return null;
        }

        return MediaButtonReceiver.handleIntent(session, intent);
    }

    public boolean isIgnoringRemoteControls() {
        return mIgnoreRemoteControls;
    }

    public void setIgnoreRemoteControls(boolean ignore) {
        Log.d(TAG, "Ignoring remote controls: " + ignore);
        mIgnoreRemoteControls = ignore;
    }

    /**
     * True from a transient loss of audio focus until focus comes back.
     */
    public boolean isSessionInterrupted() {
        return mSessionInterrupted;
    }

    /**
     * Set by the service when it stopped playback for an interruption, so it can resume later.
     */
    public boolean isPlaybackInterrupted() {
        return mPlaybackInterrupted;
    }

    public void setPlaybackInterrupted(boolean interrupted) {
        mPlaybackInterrupted = interrupted;
    }

    public synchronized void setSessionMetaInfo(String title, String artist, String description, Bitmap artwork) {
        if (mSession == null) {
            return;
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description);
        if (artwork != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
        }

        mSession.setMetadata(builder.build());
    }

    /**
     * Publishes the playback state. Playing takes audio focus. Any other state gives it up, unless
     * playback stopped for a transient interruption and waits for focus to come back.
     */
    public synchronized void setSessionPlaybackState(int state, float speed, long position, long actions) {
        if (mSession != null) {
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setActions(actions);
            builder.setState(state, position, speed);
            mSession.setPlaybackState(builder.build());
        }

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            requestAudioFocus();
        } else if (!mSessionInterrupted) {
            abandonAudioFocus();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Audio focus changed: " + focusChange);

        Intent event = null;
        synchronized (this) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mHasFocus = true;
                if (mSessionInterrupted || mDucked) {
                    mSessionInterrupted = false;
                    mDucked = false;
                    event = new Intent("AUDIO_SESSION_RESUMED");
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                mSessionInterrupted = true;
                event = new Intent("AUDIO_SESSION_INTERRUPTED");
                event.putExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 1);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss gives no focus back, so it is requested again on the next play.
                mHasFocus = false;
                mSessionInterrupted = false;
                event = new Intent("AUDIO_SESSION_INTERRUPTED");
                event.putExtra("EXTRA_EXTRA_INTERRUPTION_FLAG", 0);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mDucked = true;
                event = new Intent("AUDIO_SESSION_SHOULD_DUCK");
            }
        }

        if (event != null) {
            sendEvent(event);
        }
    }

    private void requestAudioFocus() {
        if (!mHasFocus) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int result;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
                    builder.setAudioAttributes(attributes);
                    builder.setOnAudioFocusChangeListener(this, mHandler);
                    mFocusRequest = AudioFocusRequestBuilderHelper.setDelayedFocusGain(builder, false).build();

                    result = audioManager.requestAudioFocus(AudioFocusRequestCaster.toAudioFocusRequest(mFocusRequest));
                } else {
                    result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                mHasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                Log.d(TAG, "Requested audio focus. Granted: " + mHasFocus);
            }
        }

        registerNoisyReceiver();
    }

    private void abandonAudioFocus() {
        unregisterNoisyReceiver();

        if (mHasFocus) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AudioFocusRequestChecker.isAudioFocusRequest(mFocusRequest)) {
                    audioManager.abandonAudioFocusRequest(AudioFocusRequestCaster.toAudioFocusRequest(mFocusRequest));
                } else {
                    audioManager.abandonAudioFocus(this);
                }
                Log.d(TAG, "Abandoned audio focus.");
            }
        }

        mFocusRequest = null;
        mHasFocus = false;
        mDucked = false;
        mSessionInterrupted = false;
    }

    private void registerNoisyReceiver() {
        if (mNoisyReceiver == null) {
            mNoisyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        sendEvent(new Intent("AUDIO_SESSION_BECOMING_NOISY"));
                    }
                }
            };

            // A protected system broadcast, so no export flag is needed.
            mContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    private void unregisterNoisyReceiver() {
        if (mNoisyReceiver != null) {
            mContext.unregisterReceiver(mNoisyReceiver);
            mNoisyReceiver = null;
        }
    }

    /**
     * Sends an event to every listener on the main thread.
     */
    private void sendEvent(final Intent intent) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(() -> sendEvent(intent));
            return;
        }

        ArrayList<AudioSessionEventListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }

        for (AudioSessionEventListener listener : listeners) {
            listener.onReceiveAudioSessionEvent(intent);
        }
    }

    /**
     * Turns the session's transport controls into "<package>.ACTION_*" intents, dropped while
     * remote controls are ignored.
     */
    private void sendPlaybackAction(String name, Bundle extras) {
        if (mIgnoreRemoteControls) {
            Log.d(TAG, "Ignoring session command " + name + ". Remote controls are disabled.");
            return;
        }

        Intent intent = new Intent(mContext.getPackageName() + "." + name);
        if (extras != null) {
            intent.putExtras(extras);
        }

        sendEvent(intent);
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            sendPlaybackAction("ACTION_PLAY", null);
        }

        @Override
        public void onPause() {
            sendPlaybackAction("ACTION_PAUSE", null);
        }

        @Override
        public void onStop() {
            sendPlaybackAction("ACTION_STOP", null);
        }

        @Override
        public void onSkipToNext() {
            sendPlaybackAction("ACTION_NEXT", null);
        }

        @Override
        public void onSkipToPrevious() {
            sendPlaybackAction("ACTION_PREVIOUS", null);
        }

        @Override
        public void onFastForward() {
            sendPlaybackAction("ACTION_FAST_FORWARD", null);
        }

        @Override
        public void onRewind() {
            sendPlaybackAction("ACTION_REWIND", null);
        }

        @Override
        public void onSeekTo(long pos) {
            Bundle extras = new Bundle();
            extras.putLong("seek_pos", pos);
            sendPlaybackAction("ACTION_SEEK_TO", extras);
        }
    }
}
