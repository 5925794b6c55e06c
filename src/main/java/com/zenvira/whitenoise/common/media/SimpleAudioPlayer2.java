/*
 * Plays one audio stream through an ExoPlayer behind the SimpleMediaPlayer interface. The expected
 * order is construct, then prepare(path, clipMs), which builds a progressive source (clipped,
 * looping or plain) and hands it to the player, then play(). play() re-prepares an idle player and
 * applies any seek that was stored while playback was not running. The instance registers itself
 * as the player's listener and turns buffering, ready, ended and error callbacks into calls on a
 * single PlayerListener. Most public methods lock on the instance and check isInitialized, so
 * after release() they do nothing and return fixed defaults or the cached volume and speed.
 */
package com.zenvira.whitenoise.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.zenvira.library.Log;

import java.util.List;

public class SimpleAudioPlayer2 implements SimpleMediaPlayer, Player.Listener {
    public static final String TAG = "SimpleAudioPlayer";

    /**
     * Only a pass-through to the protected constructor; subclasses call the constructor directly.
     */
    public static SimpleAudioPlayer2 newPlayer(Context context, String userAgent) {
        return new SimpleAudioPlayer2(context, userAgent);
    }

    private final Context mContext;
    /**
     * Passed to Util.getUserAgent as the application name part of the HTTP user agent.
     */
    private String mUserAgent = "";

    private SimpleMediaPlayer.PlayerListener mListener;

    /**
     * A non-null value is what isPrepared tests, and tryPrepare reuses it to re-prepare the player
     * after it has gone idle.
     */
    private MediaSource mAudioSource;
    protected ExoPlayer mPlayer;

    private Uri mSourceUri;

    /**
     * Set on the first ENDED callback and cleared only when the state reaches IDLE, so onPlayEnded
     * fires at most once per run.
     */
    private boolean mStateEnded = false;
    /**
     * Set only by pause() while playback was requested, and cleared by play() and stop(); isPaused
     * also requires that the player is not playing.
     */
    private boolean mPaused = false;
    private boolean mReleased = false;

    /**
     * -1 means no seek is waiting; any value of zero or more is applied once, right after the next
     * play() starts the player.
     */
    private long mPendingSeek = -1L;

    /**
     * The last clamped values the caller asked for; the getters return them once the player is
     * released, and the constructor pushes the defaults into the new player.
     */
    private float mVolume = 1.0f;
    private float mSpeed = 1.0f;

    /**
     * Only the application context is kept, so the player holds nothing tied to the caller's own
     * context.
     */
    protected SimpleAudioPlayer2(Context context, String userAgent) {
        mContext = context.getApplicationContext();
        mUserAgent = userAgent;

        mPlayer = buildExoPlayer();

        setVolume(mVolume);
        setSpeed(mSpeed);

        mReleased = false;
    }

    /**
     * Registering this object as listener is what makes the onPlaybackStateChanged and
     * onPlayerError handlers below receive events.
     */
    private ExoPlayer buildExoPlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(mContext);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(mContext, extractorsFactory);

        ExoPlayer player;

        player = new ExoPlayer.Builder(mContext)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();

        player.addListener(this);
        return player;
    }

    /**
     * Returns null for a null or empty path or when any step throws, and tryPrepare then reports
     * failure. clipMs above zero keeps only the first clipMs milliseconds, below zero repeats the
     * source, and zero plays it unchanged. mSourceUri is updated before the source is built, so it
     * can name a path that then failed.
     */
    private MediaSource prepareMediaSource(String path, int clipMs) {
        try {
            if (path == null || path.length() == 0) {
                Log.e(TAG, "Failed to prepare invalid path.");
                return null;
            }

            String userAgent = Util.getUserAgent(mContext, mUserAgent);
            // Both the connect and the read timeouts are 8000 ms, so a stalled network stream
            // fails after about eight seconds and does not wait indefinitely.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(8000)
                    .setReadTimeoutMs(8000);

            mSourceUri = Uri.parse(path);

            // DefaultDataSource chooses the reader from the URI scheme: http and https go to the
            // HTTP factory above, while file, asset and content URIs are read locally.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(mContext, httpFactory);

            MediaSource mediaSource;

            // Build the media source item
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(mSourceUri)
                    .build();

            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);

            // Wrap our media source if needed
            if (clipMs > 0) {
                // ClippingMediaSource takes microseconds, and the long multiply avoids int
                // overflow. For example, clipMs 3000 gives an end of 3,000,000 µs, which is three
                // seconds.
                mediaSource = new ClippingMediaSource(mediaSource, 0, clipMs * 1000L);
            } else if (clipMs < 0) {
                // No loop count is given, so the source repeats without a set end.
                mediaSource = new LoopingMediaSource(mediaSource);
            }

            return mediaSource;
        } catch (Exception e) {
            Log.e(TAG, "Failed to prepare audio source: " + e.getMessage());
        }

        return null;
    }

    /**
     * Used only in log messages; any value other than the four player states is logged as UNKNOWN.
     */
    private String stringForPlayerState(int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                return "BUFFERING";
            case ExoPlayer.STATE_ENDED:
                return "ENDED";
            case ExoPlayer.STATE_IDLE:
                return "IDLE";
            case ExoPlayer.STATE_READY:
                return "READY";
        }

        return "UNKNOWN";
    }

    /**
     * Replaces whatever source the player held and starts asynchronous preparation. A null source,
     * for example after a bad path, returns false and does not touch the player.
     */
    private boolean tryPrepare() {
        // If we have a valid audio source and an exoplayer, prepare the media source
        if (mAudioSource != null && mPlayer != null) {
            mPlayer.setMediaSource(mAudioSource);
            mPlayer.prepare();
            return true;
        }

        return false;
    }

    /**
     * Returns 0 once released, so callers that poll the position after release() get a harmless
     * value.
     */
    @Override
    public long getCurrentPosition() {
        synchronized (this) {
            if (isInitialized()) {
                return mPlayer.getCurrentPosition();
            }
        }

        return 0;
    }

    /**
     * Returns 0 once released; while the duration is still unknown the value comes straight from
     * ExoPlayer, which reports its unset-time constant.
     */
    @Override
    public long getDuration() {
        synchronized (this) {
            if (isInitialized()) {
                return mPlayer.getDuration();
            }
        }

        return 0;
    }

    /**
     * -1 is outside ExoPlayer's playback state constants, so callers can tell a released player
     * from an idle one.
     */
    @Override
    public int getPlayerState() {
        return isInitialized() ? mPlayer.getPlaybackState() : -1;
    }

    @Override
    public Uri getSourceUri() {
        synchronized (this) {
            return mSourceUri;
        }
    }

    /**
     * Reads the live speed from the player, and falls back to the cached clamped value after
     * release.
     */
    @Override
    public float getSpeed() {
        synchronized (this) {
            if (isInitialized()) {
                return mPlayer.getPlaybackParameters().speed;
            }
        }

        return mSpeed;
    }

    @Override
    public float getVolume() {
        synchronized (this) {
            if (isInitialized()) {
                return mPlayer.getVolume();
            }
        }

        return mVolume;
    }

    @Override
    public boolean isBuffering() {
        synchronized (this) {
            if (isInitialized()) {
                return (mPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING);
            }
        }

        return false;
    }

    @Override
    public boolean isInitialized() {
        synchronized (this) {
            return mPlayer != null && !mReleased;
        }
    }

    /**
     * True only after pause() took effect and while the player is not playing; a player that was
     * never started or that has ended reports false.
     */
    @Override
    public boolean isPaused() {
        synchronized (this) {
            return !isPlaying() && mPaused;
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (this) {
            if (isInitialized()) {
                return mPlayer.isPlaying();
            }
        }

        return false;
    }

    /**
     * Only checks that a source was set. It does not mean ExoPlayer has reached READY, because
     * preparation runs asynchronously.
     */
    @Override
    public boolean isPrepared() {
        synchronized (this) {
            return isInitialized() && mAudioSource != null;
        }
    }

    /**
     * These callbacks only call Player.Listener's default implementations, which do nothing; the
     * empty ones below behave the same.
     */
    @Override
    public void onAudioAttributesChanged(com.google.android.exoplayer2.audio.AudioAttributes attributes) {
        Player.Listener.super.onAudioAttributesChanged(attributes);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.Listener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onCues(CueGroup cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    @Deprecated
    public void onCues(List cues) {
        Player.Listener.super.onCues(cues);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
        Player.Listener.super.onDeviceVolumeChanged(volume, muted);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.Listener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    @Deprecated
    public void onLoadingChanged(boolean isLoading) {
        Player.Listener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
        Player.Listener.super.onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        Player.Listener.super.onMetadata(metadata);
    }

    /**
     * Only logs the change; the listener hears about start and stop through
     * onPlaybackStateChanged.
     */
    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Log.d(TAG, "Player state changed: " + stringForPlayerState(reason) + " (" + reason + ") Play when ready: " + playWhenReady);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Maps player states to listener calls: BUFFERING reports buffering, READY reports started or
     * stopped depending on play-when-ready, and ENDED stops the player once. For example, a source
     * prepared without play() reaches READY and reports stopped.
     */
    @Override
    public void onPlaybackStateChanged(int state) {
        Log.d(TAG, "Player state changed: " + stringForPlayerState(state) + " (" + state + ") ");
        if (state == ExoPlayer.STATE_IDLE) {
            mStateEnded = false;
        } else if (state == ExoPlayer.STATE_BUFFERING) {
            if (mListener != null) {
                mListener.onPlayBuffering(this);
            }
        } else if (state == ExoPlayer.STATE_READY) {
            if (mListener != null) {
                if (mPlayer.getPlayWhenReady()) {
                    mListener.onPlayStarted(this);
                } else {
                    mListener.onPlayStopped(this);
                }
            }
        } else if (state == ExoPlayer.STATE_ENDED) {
            // Stopping moves the player back to IDLE, which clears mStateEnded and makes the next
            // play() re-prepare the same source, so an ended sound can be replayed.
            if (!mStateEnded) {
                mStateEnded = true;
                // The lock covers only the player calls; onPlayEnded is called outside it.
                synchronized (this) {
                    if (isInitialized()) {
                        mPlayer.stop();
                        mPlayer.setPlayWhenReady(false);
                    }
                }

                if (mListener != null) {
                    mListener.onPlayEnded(this);
                }
            }
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    /**
     * Only logs and forwards the error. ExoPlayer moves to IDLE after an error, so a later play()
     * attempts to prepare the source again.
     */
    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Play error: " + error.getMessage());

        if (mListener != null) {
            mListener.onPlayException(this, error);
        }
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
    }

    @Override
    @Deprecated
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
        Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
    }

    @Override
    @Deprecated
    public void onPositionDiscontinuity(int reason) {
        Player.Listener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
        Player.Listener.super.onSeekBackIncrementChanged(seekBackIncrementMs);
    }

    @Override
    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
        Player.Listener.super.onSeekForwardIncrementChanged(seekForwardIncrementMs);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        Player.Listener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Player.Listener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
        Player.Listener.super.onTrackSelectionParametersChanged(parameters);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onVolumeChanged(float volume) {
        Player.Listener.super.onVolumeChanged(volume);
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (isInitialized()) {
                // Pausing only counts while playback is requested, so the paused flag is never set
                // for a player that has not been asked to play.
                if (mPlayer.getPlayWhenReady()) {
                    mPaused = true;
                    mPlayer.pause();
                }
            }
        }
    }

    /**
     * Returns false when the player is released or no source was set. An IDLE player, after stop,
     * end or error, is prepared again from mAudioSource before starting. The pending seek is
     * applied after play(), and the result is the immediate isPlaying value, which can be false
     * while the source is still buffering even though playback will begin.
     */
    @Override
    public boolean play() {
        synchronized (this) {
            if (isInitialized()) {
                if (!isPrepared()) {
                    Log.e(TAG, "Failed to start playback. ExoPlayer has not prepared a data source.");
                    return false;
                }

                // if the player is idle, attempt to prepare the source media again
                if (mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                    Log.i(TAG, "Playback state is idle, attempting to re-prepare media source.");
                    tryPrepare();
                }

                mPaused = false;
                mPlayer.play();

                // If there is a pending seek set it now
                if (mPendingSeek >= 0) {
                    mPlayer.seekTo(mPendingSeek);
                    mPendingSeek = -1;
                }

                return isPlaying();
            }
            else {
                Log.e(TAG, "Failed to start playback. ExoPlayer is not initialized or has been released.");
            }
        }

        return false;
    }

    /**
     * Always replaces the stored source, even when the new path fails, in which case isPrepared
     * becomes false. A true result only means the source was handed to ExoPlayer; readiness is
     * reported later through onPlaybackStateChanged.
     */
    @Override
    public boolean prepare(String path, int clipMs) {
        synchronized (this) {
            if (isInitialized()) {
                mAudioSource = prepareMediaSource(path, clipMs);
                if (tryPrepare()) {
                    Log.d(TAG, "AudioPlayer prepared a data source for Uri: " + path);
                    return true;
                }
                else {
                    Log.e(TAG, "AudioPlayer failed to create a data source for Uri: " + path);
                }
            } else {
                Log.e(TAG, "Failed to prepare AudioPlayer. ExoPlayer is not initialized or has been released.");
            }
        }

        return false;
    }

    /**
     * Stops first, then drops the source, then releases the player. Each step checks its own
     * state, so calling release twice has no further effect.
     */
    @Override
    public void release() {
        stop();
        releaseDataSource();
        releasePlayer();
    }

    /**
     * Also clears mSourceUri, so getSourceUri returns null until the next prepare.
     */
    public void releaseDataSource() {
        synchronized (this) {
            if (mAudioSource != null) {
                stop();
                mAudioSource.releaseSource(null);

                mSourceUri = null;
                mAudioSource = null;
            }
        }
    }

    /**
     * mReleased makes isInitialized false from then on; nothing rebuilds the player, so a new
     * instance is needed to play again.
     */
    public void releasePlayer() {
        synchronized (this) {
            if (isInitialized()) {
                stop();

                mPlayer.release();
                mReleased = true;
            }
        }
    }

    /**
     * Seeks at once only while the player is actually playing. Otherwise the position is stored
     * for the next play(); if several seeks arrive first, the last one wins.
     */
    @Override
    public void seekTo(long position) {
        synchronized (this) {
            if (isInitialized()) {
                if (mPlayer.isPlaying()) {
                    mPlayer.seekTo(position);
                }
                else {
                    mPendingSeek = position;
                }
            }
        }
    }

    /**
     * Passing false for audio focus handling means the player does not request or react to audio
     * focus. Only a null player is checked, not the released flag.
     */
    @TargetApi(value = 21)
    public void setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes audioAttributes) {
        if (mPlayer != null) {
            mPlayer.setAudioAttributes(audioAttributes, false);
        }
    }

    @Override
    public void setListener(SimpleMediaPlayer.PlayerListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    /**
     * Clamped to the range 0.5 to 2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.5. Pitch stays at 1.0,
     * and the value is cached even when the player is released.
     */
    @Override
    public void setSpeed(float speed) {
        synchronized (this) {
            if (speed < 0.5f) {
                speed = 0.5f;
            } else if (speed > 2.0f) {
                speed = 2.0f;
            }

            mSpeed = speed;
            if (isInitialized()) {
                PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1.0f);
                mPlayer.setPlaybackParameters(playbackParameters);
            }
        }
    }

    /**
     * Clamped to the range 0.0 to 1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0; the value is
     * cached for getVolume after release.
     */
    @Override
    public void setVolume(float volume) {
        synchronized (this) {
            if (volume > 1.0f) {
                volume = 1.0f;
            }
            else if (volume < 0.0f) {
                volume = 0.0f;
            }

            mVolume = volume;
            if (isInitialized()) {
                mPlayer.setVolume(volume);
            }
        }
    }

    /**
     * Acts only when the player is playing or paused, so calling it on a stopped or ended player
     * changes nothing. After stop() the player is IDLE, so the next play() re-prepares the source,
     * and clearing play-when-ready keeps a later READY reported as stopped.
     */
    @Override
    public void stop() {
        synchronized (this) {
            if (isInitialized()) {
                if (isPlaying() || isPaused()) {
                    mPaused = false;
                    mPlayer.stop();
                    mPlayer.setPlayWhenReady(false);
                }
            }
        }
    }
}
