package com.zenvira.whitenoise.common.media;

import android.net.Uri;

/**
 * A simple media player that plays one source, such as the music of an alarm. Events are reported
 * to a single PlayerListener.
 */
public interface SimpleMediaPlayer {

    /**
     * Receives the events of a SimpleMediaPlayer.
     */
    interface PlayerListener {
        void onPlayBuffering(SimpleMediaPlayer player);
        void onPlayEnded(SimpleMediaPlayer player);
        void onPlayException(SimpleMediaPlayer player, Exception e);
        void onPlayStarted(SimpleMediaPlayer player);
        void onPlayStopped(SimpleMediaPlayer player);
    }

    long getCurrentPosition();
    long getDuration();
    int getPlayerState();
    Uri getSourceUri();
    float getSpeed();
    float getVolume();

    boolean isBuffering();
    boolean isInitialized();
    boolean isPaused();
    boolean isPlaying();
    boolean isPrepared();

    void pause();
    boolean play();
    boolean prepare(String path, int clipMs);
    void release();
    void seekTo(long position);

    void setListener(PlayerListener listener);
    void setSpeed(float speed);
    void setVolume(float volume);

    void stop();
}
