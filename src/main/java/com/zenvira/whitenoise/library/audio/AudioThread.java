/*
 * Streams 16-bit PCM bytes from a replaceable InputStream into an Android AudioTrack on its own
 * thread, looping the stream when it ends. The constructor builds the track in startup and applies
 * volume, balance and pitch taken from the SoundInfo. run then loops: get blocks on this object's
 * monitor until setInput supplies a stream, fill reads one full buffer under that lock, and stream
 * writes it to the track outside the lock. setInput and quit take the same monitor and notify the
 * waiting thread; quit clears running so the loop ends and shutdown releases the track on the
 * audio thread itself.
 */
package com.zenvira.whitenoise.library.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.database.model.SoundInfo;

import java.io.InputStream;

public class AudioThread extends Thread
{
    private static final String LOG_TAG = "AudioThread";

    /**
     * Track creation and buffer sizing in this class assume two bytes per sample.
     */
    static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Created in startup and released in shutdown; applySoundSettings and setStereoVolume check it
     * for null.
     */
    private AudioTrack audioTrack;
    /**
     * The stream being played; setInput and quit replace it under this object's monitor, and run
     * compares it by identity to notice a swap.
     */
    private InputStream input;
    private byte[] buffer;
    /**
     * Loop condition of run; cleared by quit and by shutdown.
     */
    private boolean running;
    private String mThreadId = "";
    private String mSoundLabel = "";

    /**
     * Multiplier applied to both channel gains in setStereoVolume; setFadeFactor clamps it to zero
     * up to mMaxFadeFactor.
     */
    private float mFadeFactor = 1.0f;
    private float mMaxFadeFactor = 1.0f;

    /**
     * Last stereo volume given by the caller, kept so fade and settings changes can reapply it.
     */
    private float mVolumeLeft = 1.0f;
    private float mVolumeRight = 1.0f;
    /**
     * Runtime pitch offset; applySoundSettings adds 25% of the sample rate per unit of it and of
     * mSoundPitch.
     */
    private float mPitch = 0.0f;

    /**
     * Per-sound settings copied from SoundInfo; balance is used in setStereoVolume as a signed
     * fraction.
     */
    private float mSoundVolume = 1.0f;
    private float mSoundBalance = 0.0f;
    private float mSoundPitch = 0.0f;

    private int mBufferSize;

    /**
     * mPos counts bytes read since the last restart or loop and mLength is the total set by
     * setLength; getCurrentTime scales mDuration by their ratio.
     */
    private double mDuration;
    private long mPos;
    private long mLength;

    public int sampleRateInHz;
    public int channelConfig;

    /**
     * Defaults are assigned before startup because startup reads sampleRateInHz and channelConfig;
     * if the track cannot initialise, startup throws and the constructor fails.
     */
    public AudioThread(SoundInfo sound_info, int buffer_size_multiplier, int rate) throws Exception
    {
        super();

        mPos = 0;
        mLength = 0;
        mFadeFactor = 1.0f;
        mMaxFadeFactor = 1.0f;
        mDuration = 0.0;
        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        sampleRateInHz = 22050;
        running = true;
        input = null;
        buffer = null;
        audioTrack = null;

        if(sound_info != null)
        {
            mThreadId = sound_info.uid;
            mSoundLabel = sound_info.name;
            mSoundVolume = sound_info.volume;
            mSoundBalance = sound_info.x;
            mSoundPitch = sound_info.pitch;
        }

        // The caller's rate replaces the 22050 default before startup sizes the buffer for it.
        sampleRateInHz = rate;

        startup(buffer_size_multiplier);
        // Runs after startup so the track exists for setStereoVolume and setPlaybackRate.
        applySoundSettings();
    }

    /**
     * Maps volume and balance to per-channel gains scaled by AudioTrack.getMaxVolume, returning
     * the rescaled balance third. Balance 50 is centre. Example with max 1.0, volume 80 and
     * balance 75: balance becomes 0.5, the unit gain 0.8, right 0.8 and left 0.8 - 0.4 = 0.4,
     * giving {0.4, 0.8, 0.5}.
     */
    public static float[] calculateVolumeLevels(float volume, float balance)
    {
        float v_left = 1.0f;
        float v_right = 1.0f;

        float max_volume = AudioTrack.getMaxVolume();
        balance = (balance - 50.0f) / 100.0f;
        balance *= 2.0f;

        float real_volume_unit = (volume / 100.0f) * max_volume;

        if( balance < 0 )
        {
            v_left = real_volume_unit;
            float multi = balance * real_volume_unit;
            multi = Math.abs(multi);
            v_right = real_volume_unit - multi;
        }
        else if( balance > 0 )
        {
            v_right = real_volume_unit;
            float multi = balance * real_volume_unit;
            multi = Math.abs(multi);
            v_left = real_volume_unit - multi;
        }
        else
        {
            v_left = v_right = real_volume_unit;
        }

        return new float[] {v_left, v_right, balance};
    }

    /**
     * Keeps reading until the whole buffer is filled, so each write hands the track exactly
     * buffer.length bytes. At end of stream it rewinds and zeroes mPos, so playback loops without
     * a gap. An exception is logged and leaves the rest of the buffer with its previous bytes.
     */
    private void fill(InputStream stream)
    {
        if(stream == null || buffer == null)
            return;

        try
        {
            int size = buffer.length;

            int pos = 0;

            while(size > 0)
            {
                int count = stream.read(buffer, pos, size);
                if(count < 0)
                {
                    // End of stream: loop back to the start
                    mPos = 0;
                    // Depends on the stream's reset returning to the start of the sound, as the
                    // reset methods of the stream classes in this package do.
                    stream.reset();
                }
                else
                {
                    mPos += count;
                    pos += count;
                    size -= count;
                }
            }
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG, "Input exception: " + e.getMessage());
        }
    }

    /**
     * With no input, pauses and flushes the track so queued audio stops, then blocks in wait until
     * setInput or quit calls notify. After waking, input may still be null (after quit), and run
     * simply loops.
     */
    private InputStream get()
    {
        synchronized(this)
        {
            if(input == null)
            {
                try
                {
                    if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    {
                        audioTrack.pause();
                        audioTrack.flush();
                    }

                    Log.d(LOG_TAG, "Waiting for Input");
                    wait();
                    Log.d(LOG_TAG, "Input Received");
                }
                catch(Exception e)
                {
                    Log.d(LOG_TAG, "Get exception: " + e.getMessage());
                }
            }

            return input;
        }
    }

    /**
     * Called only at the end of run; after it, isInitialized returns false and the setters skip
     * the track.
     */
    private void shutdown()
    {
        Log.d(LOG_TAG, "Thread Exiting");

        running = false;
        input = null;
        buffer = null;

        if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
        {
            Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
            audioTrack.pause();
            audioTrack.flush();
        }

        audioTrack.release();
        audioTrack = null;
    }

    /**
     * The buffer is the platform minimum times the multiplier, capped at 65536 bytes. The same
     * size serves the byte buffer and the track, so one fill and write cycle moves one track
     * buffer. Example: a minimum of 4096 with multiplier 20 gives 81920, capped to 65536; a
     * multiplier of 0 is raised to 1.
     */
    private void startup(int size_multiplier) throws Exception
    {
        Log.d(LOG_TAG, "Creating AudioTrack");

        if(size_multiplier < 1) size_multiplier = 1;

        int min = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // getMinBufferSize reports unsupported parameters with a non-positive result; 1024 lets
        // allocation go on, and the initialisation check below decides.
        if(min <= 0) min = 1024;

        mBufferSize = min * size_multiplier;

        // Cap the buffer at 64k
        if(mBufferSize > 65536)
        {
            Log.d(LOG_TAG, "Capping buffer size to 64k");
            mBufferSize = 65536;
        }
        else if(mBufferSize < min) mBufferSize = min;

        Log.d(LOG_TAG, "Allocating sound buffer size of " + mBufferSize + " Minimum: " + min);

        buffer = new byte[mBufferSize];
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig, audioFormat, mBufferSize, AudioTrack.MODE_STREAM);

        // Releases the track before throwing so its native resources are freed.
        if(!isInitialized())
        {
            buffer = null;
            audioTrack.release();
            audioTrack = null;
            throw new Exception("AudioTrack failed to initialize");
        }
    }

    /**
     * Writes the filled buffer in stream mode; on a short write it logs and yields, and the
     * unwritten tail is overwritten by the next fill. Starts playback on the first write or after
     * get or setInput paused the track.
     */
    private void stream(InputStream stream)
    {
        if(stream == null)
            return;

        int count = audioTrack.write(buffer,0,buffer.length);
        if(count != buffer.length)
        {
            Log.w(LOG_TAG, "Failed to write everything, yielding");
            Thread.yield();
        }

        if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            audioTrack.play();
        }
    }

    /**
     * Reapplies volume, then sets the rate to sampleRate × (1 + 0.25 × soundPitch + 0.25 × pitch),
     * truncated. Example: 22050 with soundPitch 1 and pitch 0 gives 27562.
     */
    public void applySoundSettings()
    {
        setStereoVolume(mVolumeLeft, mVolumeRight);

        if(audioTrack != null)
        {
            float masterRate = 1.0f;

            masterRate += (0.25f * mSoundPitch);
            masterRate += (0.25f * mPitch);

            int newRate = (int) ((float) sampleRateInHz * masterRate);
            audioTrack.setPlaybackRate(newRate);
        }
    }

    public int getBufferSize()
    {
        return mBufferSize;
    }

    public InputStream getCurrentStream()
    {
        return input;
    }

    /**
     * Returns zero until a positive duration and a non-zero length are set. mPos includes bytes
     * already read into the buffer, so it runs up to one buffer ahead of what is heard. Example:
     * 50000 of 200000 bytes with duration 10.0 gives 2.5.
     */
    public double getCurrentTime()
    {
        if(mDuration <= 0.0) return 0.0;
        if(mLength == 0) return 0.0;

        double ratio = (double)mPos / (double)mLength;
        if(ratio < 0.0) ratio = 0.0;
        if(ratio > 1.0) ratio = 1.0;

        return ratio * mDuration;
    }

    public double getDuration()
    {
        return mDuration;
    }

    public float getFadeFactor()
    {
        return mFadeFactor;
    }

    public float getMaxFadeFactor()
    {
        return mMaxFadeFactor;
    }

    public String getThreadId()
    {
        return mThreadId;
    }

    public boolean hasInput()
    {
        synchronized(this)
        {
            return input != null;
        }
    }

    public boolean isInitialized()
    {
        if(audioTrack == null) return false;
        return (audioTrack.getState() == AudioTrack.STATE_INITIALIZED);
    }

    /**
     * Wakes a thread blocked in get so it sees running false and exits; a round in progress
     * finishes its fill and write first.
     */
    public void quit()
    {
        synchronized(this)
        {
            Log.d(LOG_TAG, "AudioTrack Quitting");
            try
            {
                running = false;
                input = null;
                notify();
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Quit error: " + e.getMessage());
            }
        }
    }

    /**
     * get is called outside the lock. The identity check under the lock skips a stream that
     * setInput replaced, and possibly closed, in between. The write happens outside the lock so
     * setInput and quit are not held up by it. Any exception ends the loop and falls through to
     * shutdown.
     */
    @Override
    public void run()
    {
        Log.d(LOG_TAG, "Thread Starting");

        try
        {
            while(running)
            {
                InputStream stream = get();
                if(stream != null)
                {
                    synchronized(this)
                    {
                        if(stream != input) continue;
                        fill(stream);
                    }
                    stream(stream);
                }
            }
        }
        catch(Exception e)
        {
            Log.d(LOG_TAG, "Run exception: " + e.getMessage());
        }

        shutdown();
    }

    public void setDuration(double d)
    {
        mDuration = d;
    }

    /**
     * Clamps to zero up to the current cap (1.0 unless setMaxFadeFactor lowered it), then
     * reapplies the stereo volume so the fade is heard at once.
     */
    public void setFadeFactor(float fade)
    {
        mFadeFactor = fade;
        if(mFadeFactor < 0.0f) mFadeFactor = 0.0f;
        if(mFadeFactor > mMaxFadeFactor) mFadeFactor = mMaxFadeFactor;
        setStereoVolume(mVolumeLeft,mVolumeRight);
    }

    /**
     * Pause and flush drop audio queued from the old stream. The old stream is closed, the new one
     * rewound with mPos zeroed, and a thread waiting in get is notified. Null stops playback, and
     * run blocks in get. An exception from close or reset is logged.
     */
    public void setInput(InputStream stream)
    {
        synchronized (this)
        {
            try
            {
                if(audioTrack != null)
                {
                    audioTrack.pause();
                    audioTrack.flush();
                }

                if(input != null)
                {
                    input.close();
                }

                input = stream;

                if(input != null)
                {
                    mPos = 0;
                    input.reset();
                    Log.d(LOG_TAG, "Playing sound " + mSoundLabel);
                    notify();
                }
                else
                {
                    Log.d(LOG_TAG, "Stopping sound " + mSoundLabel);
                }
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG, "Set Input Error: " + e.getMessage());
            }
        }
    }

    public void setLength(long length)
    {
        mLength = length;
    }

    /**
     * Clamps to zero up to 1.0; it neither reclamps the current fade nor reapplies the volume.
     */
    public void setMaxFadeFactor(float fade)
    {
        mMaxFadeFactor = fade;
        if(mMaxFadeFactor > 1.0f) mMaxFadeFactor = 1.0f;
        if(mMaxFadeFactor < 0.0f) mMaxFadeFactor = 0.0f;
    }

    public void setPitch(float pitch)
    {
        mPitch = pitch;
        applySoundSettings();
    }

    /**
     * Changes only the playback rate; the track and buffer keep the size chosen for the rate given
     * at construction.
     */
    public void setSampleRate(int rate)
    {
        sampleRateInHz = rate;
        applySoundSettings();
    }

    /**
     * Each gain is the given volume × fade × sound volume; a positive balance cuts left and a
     * negative one cuts right, by the fraction |balance|. Example: both 1.0, fade 0.5, volume 0.8,
     * balance 0.25 gives right 0.4 and left 0.4 - 0.1 = 0.3. The inputs are stored even without a
     * track.
     */
    public void setStereoVolume(float left, float right)
    {
        mVolumeLeft = left;
        mVolumeRight = right;

        float v_left = mVolumeLeft * mFadeFactor;
        float v_right = mVolumeRight * mFadeFactor;

        v_left *= mSoundVolume;
        v_right *= mSoundVolume;

        float balance = mSoundBalance;

        if( balance < 0 )
        {
            float multi = v_right * balance;
            multi = Math.abs(multi);
            v_right = v_right - multi;
        }
        else if( balance > 0 )
        {
            float multi = v_left * balance;
            multi = Math.abs(multi);
            v_left = v_left - multi;
        }

        if(audioTrack != null) audioTrack.setStereoVolume(v_left,v_right);
    }

    /**
     * A null info keeps the current settings but still reapplies them.
     */
    public void updateSoundSettings(SoundInfo info)
    {
        if(info != null)
        {
            mThreadId = info.uid;
            mSoundLabel = info.name;
            mSoundVolume = info.volume;
            mSoundBalance = info.x;
            mSoundPitch = info.pitch;
        }

        applySoundSettings();
    }
}
