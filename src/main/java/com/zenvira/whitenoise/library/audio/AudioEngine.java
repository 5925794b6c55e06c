package com.zenvira.whitenoise.library.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.compat.SoundInfoCompat;
import com.zenvira.whitenoise.common.media.SimpleAudioPlayer2;
import com.zenvira.whitenoise.common.media.SimpleMediaPlayer;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.database.model.SoundInfo;
import com.zenvira.whitenoise.library.database.model.SoundScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioEngine implements SimpleMediaPlayer.PlayerListener {
    public static final String TAG = "AudioEngine";

    //Buffer limits
    private final static int DEFAULT_SAMPLE_RATE = 44100;

    //Default and maximum buffer sizes passed to native audio
    private final static int DEFAULT_BUFFER_SIZE = 1024;
    /**
     * The maximum buffer is 8192, eight times the default.
     */
    private final static int MAX_BUFFER_SIZE = DEFAULT_BUFFER_SIZE * 8;

	//Animation listener interface
    public interface AnimationListener {
    	void onAnimate(float delta);
    }

    public AudioEngine(@NonNull Context context) {
    	super();
        // Only the application context is kept, so the engine never holds onto a shorter-lived
        // context.
        mAppContext = context.getApplicationContext();
    	mMaxFadeFactor = 1.0f;
    	mFadeFactor = 1.0f;
    	mPitch = 0.0f;
    	mBalance = 0.0f;
    	mVolumeLeft = 1.0f;
    	mVolumeRight = 1.0f;
    	mBufferFactor = 2;
    	mMaxSounds = 5;

    	//Create listener, thread and effect collections
    	mAnimationListeners = new ArrayList<>();
    	mAudioThreads = new ArrayList<>();
    	mSoundEffects = new HashMap<>();

    	//Create the sound pool
		AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
		attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
		attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

		SoundPool.Builder builder = new SoundPool.Builder();
		// SoundPool plays at most 10 effect streams at once.
		builder.setMaxStreams(10);
		builder.setAudioAttributes(attributesBuilder.build());
		mSoundPool = builder.build();

        // The app name is the user agent given to every music player created.
        mExoUserAgent = mAppContext.getString(com.zenvira.whitenoise.pro.R.string.app_name);
    }

    /**
     * AudioEngine Variables
     */

    //Content context
    @NonNull
	private final Context mAppContext;

	//Our animation listeners
	private ArrayList<AnimationListener> mAnimationListeners;

	//Animate timer and handler
    private Timer mAnimateTimer;
    private Handler _animationHandler;
    private Runnable _animationRunnable;

    //Fade settings
    private float mFadeFactor;
    private float mMaxFadeFactor;

    //Audio threads used by Java audio engine
    private final ArrayList<AudioThread> mAudioThreads;

    //Sound effects system using Sound pool
    private final Map<String,Integer> mSoundEffects;
    private SoundPool mSoundPool = null;

    //Music player system
	private SimpleMediaPlayer mMusicPlayer;
    private final String mExoUserAgent;

    //Sounds settings
    private boolean mMonoPlayback;
    private float mBalance;
    private float mPitch;
    private float mVolumeLeft;
    private float mVolumeRight;
    private int mBufferFactor;
	private int mMaxSounds;

	//Silence thread that allows us to play silence
	private AudioThread mSilenceThread;

	//Object used for locking engine when calling into native code
	private final Object nativeLock = new Object();

	//By default, animations are used unless turned off by user of AudioEngine
	private boolean mUseAnimations = true;

	//By default, we will use the native engine
	//we can switchover to java engine if settings requires it
	private boolean mUseNativeEngine = true;

    /**
     * Music player
     */
    private SimpleMediaPlayer createPlayer(@NonNull String userAgent) {
        SimpleMediaPlayer mediaPlayer = SimpleAudioPlayer2.newPlayer(mAppContext, userAgent);
        mediaPlayer.setListener(this);

        return mediaPlayer;
    }

    /**
     * NativeAudio helpers
     */

    //Queries the hardware output frames per buffer
    private int getNativeOutputFrames() {
        // Unlike the sample rate, a failed query returns 0 with no fallback, and that 0 is passed
        // to native as is.
        int framesPerBuffer = 0;

        try {
            AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null) {
                String framesPerBufferStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                framesPerBuffer = Integer.parseInt(framesPerBufferStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to query native output frames per buffer: " + e.getMessage());
        }

        return framesPerBuffer;
    }

    //This is what the samplerate is from the hardware.  Use to calculate buffersize
    private int getNativeSampleRate() {
    	int sampleRate = DEFAULT_SAMPLE_RATE;

    	try {
            AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
            if(audioManager != null) {
                String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                // getProperty may return null. parseInt then throws, which is caught, and the
                // default stays.
                sampleRate = Integer.parseInt(sampleRateStr);
            }
    	} catch (Exception e) {
             Log.e(TAG, "Failed to query native sample rate: " + e.getMessage());
    	}

    	// Non-positive values reported by the device also fall back to 44100.
    	if (sampleRate <= 0) {
    		sampleRate = DEFAULT_SAMPLE_RATE;
    	}

    	return sampleRate;
    }

    //Overloaded native function that will resolve the path of a file and add to NativeAudio
    //Can be used for sounds or effects
    private boolean loadSoundFile(@NonNull String uuid, @NonNull String file, int loops, int thread, boolean effect) {
    	boolean result = false;
    	String filepath = "";
    	long offset = 0L;
    	long length = 0L;

    	//Nothing to do
    	if (file.length() == 0) {
    		// An empty filename returns false without logging.
    		return false;
    	}

    	//If its an asset, we need to resolve the resource
		if (SoundInfoUtils.isAsset(mAppContext, file)) {
		    try {
	            String assetFile = SoundInfoUtils.findAssetSoundPath(mAppContext, file);
	            if (assetFile == null || assetFile.length() == 0) {
	            	Log.e(TAG, "Failed to read file from assets: " + file);
	            	return false;
	            }

	            //Get the asset file descriptor
	            AssetFileDescriptor assetFileDescriptor = mAppContext.getAssets().openFd(assetFile);

				//Assets are read from inside the APK at the descriptor's offset
				String apkPath = Utils.getAPKPath(mAppContext);

				//Save values
	            filepath = apkPath;
	            // The descriptor is closed once offset and length are copied, so native code must
	            // open the APK path itself.
	            offset = assetFileDescriptor.getStartOffset();
	            length = assetFileDescriptor.getLength();

	            //Close file descriptor
	            assetFileDescriptor.close();
		    } catch (Exception e) {
		    	Log.e(TAG, "Failed to open sound: " + e.getMessage());
		    	return false;
		    }
		} else {
			filepath = SoundInfoUtils.findAudioFileWithName(mAppContext, file);
		}

		// findAudioFileWithName can return null or empty, and both are reported as not found.
		if (filepath != null && filepath.length() != 0) {
			synchronized(nativeLock) {
				if (effect) {
					// For effects, the thread argument is the native effect slot, and the uuid is
					// not passed.
					if (!NativeAudio.loadEffect(filepath, loops, thread, offset, length)) {
						Log.e(TAG, "Failed to load effect at path: " + filepath);
					} else result = true;
				} else {
					if (!NativeAudio.addSound(filepath, uuid, loops, -1, offset, length)) {
						Log.e(TAG, "Failed to load sound at path: " + filepath);
					} else result = true;
				}
			}
		} else {
			Log.e(TAG, "Failed to find path for file: " + file);
		}

		return result;
    }

	//Loads sound info into the NativeAudio system as a sound
    private boolean loadSoundInfo(SoundInfo soundInfo, int thread, boolean effect) {
    	if (soundInfo == null) {
    		return false;
    	}

    	return loadSoundFile(soundInfo.uid, soundInfo.filename, soundInfo.soundIndex(), thread, effect);
    }

	//Loads sound info compat into the NativeAudio system as a sound
	//Compat representation of sound info
    private boolean loadSoundInfoCompat(SoundInfoCompat soundInfo, int thread, boolean effect) {
    	if (soundInfo == null) {
    		return false;
    	}

    	return loadSoundFile(soundInfo.getUUID(), soundInfo.getFilename(), soundInfo.getSoundIndex(), thread, effect);
    }

	//Plays the sound scene with the java engine
    private int playSoundSceneJava(SoundScene soundScene, boolean usePrimary) {
    	int count = 0;
    	final int sceneSize = soundScene.size();
       	// At most mMaxSounds entries of the scene are used, taken from the front. The rest are
       	// ignored.
       	int maxSize = sceneSize > mMaxSounds ? mMaxSounds : sceneSize;

       	for (int i=0;i<maxSize;i++) {
        	SoundInfo info = soundScene.get(i);

        	try {
        		AudioThread thread = SoundInfoUtils.createAudioThread(mAppContext, info, mBufferFactor);
        		thread.setFadeFactor(mFadeFactor);

        		if (!usePrimary) {
	        		thread.setPitch(mPitch);
	        		thread.setStereoVolume(mVolumeLeft, mVolumeRight);
        		} else {
                    // Primary playback forces full stereo volume and leaves pitch at the thread's
                    // own value, ignoring the engine's pitch and volume settings.
                    thread.setStereoVolume(1, 1);
                }

        		mAudioThreads.add(thread);
        		count++;
        	} catch (Exception e) {
        		// A sound whose thread cannot be created is skipped and not counted.
        		Log.e(TAG, "Exception: " + e.getMessage());
        	}
        }

        final int size = mAudioThreads.size();
        // This starts every thread in mAudioThreads. It relies on playSoundScene having called
        // stop(), which cleared the list, so only the threads just created are started.
        for (int i=0;i<size;i++) {
        	AudioThread thread = mAudioThreads.get(i);
        	try {
        		thread.start();
        	} catch (Exception e) {
        		Log.e(TAG, "Exception trying to start thread: " + e.getMessage());
        	}
        }

		return count;
    }

	//Plays the sound scene with native jni code
    private int playSoundSceneNative(SoundScene soundScene) {
    	int count = 0;
    	final int sceneSize = soundScene.size();
       	int maxSize = sceneSize > mMaxSounds ? mMaxSounds : sceneSize;

       	for (int i=0;i<maxSize;i++) {
        	SoundInfo info = soundScene.get(i);

        	if (SoundInfoUtils.canPlay(mAppContext, info)) {
	         	//Loaded sounds take consecutive stream indexes
	         	if (loadSoundInfo(info, count, false)) {
	          		// Stream indexes count only sounds that loaded. If the second of three sounds
	          		// fails, the third gets index 1. A sound that fails keeps whatever streamIndex
	          		// it had before.
	          		info.streamIndex = count;

	          		//Add to sound list
            		count += 1;
	         	}
        	}
       	}

       	//Start the animation timer
       	if (mUseAnimations) {
       		startAnimationTimer();
       	}

       	//Apply the sound settings
		applySoundSettings(soundScene);

		//Call play on native interface
		boolean result = false;
		synchronized(nativeLock) {
			result = NativeAudio.play();
		}
		// If native play fails, 0 is returned even though sounds were loaded.
		if (result) {
			return count;
		}

		return 0;
    }

	//Safely releases music player
    private void releaseMusicPlayer() {
    	// stopMusic calls this while already holding the same monitor. Java locks are reentrant,
    	// so this does not deadlock.
    	synchronized (this) {
    		if (isMusicAvailable()) {
    			if (mMusicPlayer != null) {
    				Log.d(TAG, "Releasing music player.");
    	    		mMusicPlayer.release();
    	    		mMusicPlayer = null;
    			}
    		}
    	}
    }

	//Sets up native buffer size
    private void setNativeBufferSize(int bufferFactor) {
    	final int outputFrames = getNativeOutputFrames();
    	final int sampleRate = getNativeSampleRate();

    	synchronized(nativeLock) {
    		NativeAudio.setNativeOutputFrames(outputFrames);
    		NativeAudio.setNativeSampleRate(sampleRate);
    		NativeAudio.setDefaultBufferSize(DEFAULT_BUFFER_SIZE);
    		NativeAudio.setMaxBufferSize(MAX_BUFFER_SIZE);
    		NativeAudio.setBufferFactor(bufferFactor);
    	}
    }

	//Sets up threading in native
    private void setNativeThreadedPlayback(int numThreads) {
    	synchronized(nativeLock) {
			NativeAudio.setThreadedPlayback(numThreads);
		}
    }

    /**
     * AUDIO ENGINE
     */

	//Adds animation listener
    public void addAnimationListener(AnimationListener listener) {
    	// Duplicate listeners are ignored. After destroy the list is null, so adds are ignored.
    	if (mAnimationListeners != null && !mAnimationListeners.contains(listener)) {
    		mAnimationListeners.add(listener);
    	}
    }

	//Animate is called to animate the audio engine
    public void animate(float delta) {
    	if (shouldUseNativeEngine()) {
    		synchronized(nativeLock) {
    			NativeAudio.animate(delta);
    		}
    	}

    	//Check if music player is available
		if (isMusicPlaying()) {
			// Music volume follows the engine's scaled volume on every tick, so music tracks
			// the engine's fades.
			mMusicPlayer.setVolume(getScaledVolume());
		}

    	//Notify all animation listeners that we have something to work on
    	if (mAnimationListeners != null) {
    		for (int i = 0; i < mAnimationListeners.size(); i++) {
    			AnimationListener listener = mAnimationListeners.get(i);
    			if (listener != null) {
    				listener.onAnimate(delta);
    			}
    		}
    	}
    }

	//Takes a soundscene and syncs all the values to each individual stream
	//This is not normally used other than when you want to sync all the values,
	//or when you only want to change one value and want to use this function to be fast
    public void applySoundSettings(SoundScene scene) {
    	if (scene == null) {
    		return;
    	}

    	for (int i = 0;i < scene.size(); i++) {
    		SoundInfo info = scene.get(i);
			if (!shouldUseNativeEngine()) {
    			final int size = mAudioThreads.size();
    			for (int t = 0; t < size; t++) {
    	        	AudioThread thread = mAudioThreads.get(t);
    	        	
	    	        //Loop through all players and update these values on this sound
	    	        if (thread.getThreadId().equalsIgnoreCase(info.uid)) {
	    	        	thread.updateSoundSettings(info);
	    	        	break;
	    	        }
    			}
    		} else {
    			//Update settings for data
    			final float volume = info.volume;
    			final float pitch = info.pitch;
    			final float xpos = info.x;
    			final float ypos = info.y;
    			final float zpos = info.radius;
    			final float speed = info.speed;
                final int mode = info.mode;

    			//Apply parameters and play sound
    			synchronized(nativeLock) {
    				// The native argument order puts speed before radius (zpos), which differs
    				// from the local declaration order above.
    				NativeAudio.applySoundParams(info.streamIndex, volume, pitch, xpos, ypos, speed, zpos, mode);
				}
            }
    	}
    }

	//Destroy the audio engine
    public void destroy() {
    	if (shouldUseNativeEngine()) {
    		//Shutdown
    		synchronized (nativeLock) {
    			NativeAudio.shutdown();
    		}
		}

		//Clear all listeners
    	if (mAnimationListeners != null) {
    		mAnimationListeners.clear();
    		// The list is set to null, so later add, remove and animate listener calls do nothing.
    		mAnimationListeners = null;
    	}

		//Release sounds pool
    	if (mSoundPool != null) {
			// Each stored value is the id returned by SoundPool.load. Every sample is unloaded
			// before the pool is released.
			Iterator it = mSoundEffects.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry pair = (Map.Entry)it.next();
				int streamId = (int)pair.getValue();
				mSoundPool.unload(streamId);
				it.remove();
			}

			mSoundPool.release();
			mSoundPool = null;
		}
    }

	//Getters for engine
    public float getBalance() { return mBalance; }
    public int getBufferFactor() { return mBufferFactor; }
    public float getCrossFadeFactor() {
    	float crossFadeFactor = 0;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		crossFadeFactor = NativeAudio.getCrossFadeFactor();
	    	}
    	}

    	return crossFadeFactor;
    }
    public double getCurrentTime(int streamIndex) {
		if (shouldUseNativeEngine()) {
			synchronized(nativeLock) {
				return NativeAudio.getCurrentTime(streamIndex);
			}
		}
		else {
			// In Java mode, indexes follow thread creation order, skipping sounds that failed.
			// Out-of-range indexes return 0.
			if (streamIndex < mAudioThreads.size() && streamIndex >= 0) {
				return mAudioThreads.get(streamIndex).getCurrentTime();
			}
		}

		return 0;
    }
    public float getCurrentX(int streamIndex) {
    	float currentX = 0;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		currentX = NativeAudio.getStreamCurrentX(streamIndex);
	    	}
    	}

    	return currentX;
    }
    public float getCurrentY(int streamIndex) {
    	float currentY = 0;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		currentY = NativeAudio.getStreamCurrentY(streamIndex);
	    	}
    	}

    	return currentY;
    }
	public double getDuration(int streamIndex) {
		if (shouldUseNativeEngine()) {
			synchronized(nativeLock) {
				return NativeAudio.getDuration(streamIndex);
			}
		}
		else {
			if (streamIndex < mAudioThreads.size() && streamIndex >= 0) {
				return mAudioThreads.get(streamIndex).getDuration();
			}
		}

		return 0;
	}
    public float getEffectVolume() {
    	float effectVolume;

    	if (shouldUseNativeEngine()) {
    		synchronized(nativeLock) {
    			effectVolume = NativeAudio.getEffectVolume();
    		}
    	} else {
    		Log.e(TAG, "No java implementation for getEffectVolume()");
    		// The Java engine reports a fixed 0.1 effect volume.
    		effectVolume = 0.1f;
    	}

    	return effectVolume;
    }
    public float getFadeFactor() {
    	if (shouldUseNativeEngine()) {
            synchronized(nativeLock) {
                return NativeAudio.getFadeFactor();
            }
        } else {
            return mFadeFactor;
        }
    }
    public float getMaxFadeFactor() { return mMaxFadeFactor; }
    public int getMusicPlayerState() {
    	synchronized (this) {
        	if (mMusicPlayer == null) {
        		// -2 means no music player exists.
        		return -2;
        	}

        	return mMusicPlayer.getPlayerState();
    	}
    }
    public float getPitch() { return mPitch; }
    public float getScaledVolume() {
        float result;

        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                result = NativeAudio.getScaledVolume();
            }
        } else {
            // Java mode has no cross fade: the volume times the fade factor.
            result = mVolumeLeft * mFadeFactor;
        }

        return result;
    }
	public float getTargetCrossFade() {
		float xFade = 0;

		if (shouldUseNativeEngine()) {
			synchronized(nativeLock) {
				xFade = NativeAudio.getTargetCrossFade();
			}
		}

		return xFade;
	}
    public float getTargetFadeFactor() {
    	if (shouldUseNativeEngine()) {
            synchronized(nativeLock) {
                return NativeAudio.getTargetFadeFactor();
            }
        } else {
            Log.e(TAG, "No java implementation for getTargetVolume(). Supported on native only");
            return 0;
        }
    }
    public float getVolume() {
    	float volume;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		volume = NativeAudio.getVolume();
	    	}
    	} else {
    		Log.e(TAG, "No java implementation for getVolume(). Use getVolumeLeft() and getVolumeRight()");
    		volume = 0.0f;
    	}

    	return volume;
    }
    public float getVolumeLeft() { return mVolumeLeft; }
    public float getVolumeRight() { return mVolumeRight; }

	//Detects if audio engine is animating
    public boolean isAnimating() { return mAnimateTimer != null; }
    public boolean isEffectPlaying(int streamid) {
    	if (shouldUseNativeEngine()) {
    		synchronized(nativeLock) {
    			return NativeAudio.isEffectPlaying(streamid);
			}
    	}

    	return false;
    }
    public boolean isMonoPlayback() { return mMonoPlayback; }

	//Detects if music is available
    public boolean isMusicAvailable() {
        // This always returns true, so every music branch guarded by it always runs.
        return true;
    }
    public boolean isMusicPlaying() {
    	synchronized (this) {
            if (isMusicAvailable()) {
                boolean result;

                //If music player is available, check status
                if (mMusicPlayer != null) {
                    result = mMusicPlayer.isPlaying();
                } else {
                    result = false;
                }

                return result;
            }
    	}

    	return false;
    }
    public boolean isPlaying() {
    	boolean isPlaying = false;

    	if (shouldUseNativeEngine()) {
    		synchronized(nativeLock) {
    			isPlaying = NativeAudio.isPlaying();
    		}
    	} else {
    		//Javasim of isPlaying
    		final int count = mAudioThreads.size();

    		for (int i = 0; i < count; i++){
    			// In Java mode, the engine counts as playing if any thread still has input.
    			isPlaying = mAudioThreads.get(i).hasInput();
                if (isPlaying) break;
    		}
    	}

    	return isPlaying;
    }

    //Loads sound effect using SoundPool.  This will be played using playSoundEffect with name
    public void loadSoundEffect(@NonNull String name, @NonNull AssetFileDescriptor fd) {
    	//Effects already loaded under this name are skipped
    	if(!mSoundEffects.containsKey(name)) {
    		Log.d(TAG, "Loading sound effect with name: " + name);
    		// The returned id is kept under the name. A second load with the same name is skipped,
    		// even if it uses a different descriptor.
    		int streamId = mSoundPool.load(fd, 1);

    		//Save in map
    		mSoundEffects.put(name, streamId);
    	} else {
    		Log.d(TAG, "Sound effect already loaded for name: " + name);
    	}
    }

    //Event triggered when player has buffered music data
    @Override
    public void onPlayBuffering(SimpleMediaPlayer player) {}

    //Event triggered when player has ended music
    @Override
    public void onPlayEnded(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has ended.");
        // Ending, stopping and errors all release the player through stopMusic. A later playMusic
        // creates a fresh one.
        stopMusic();
    }

    //Event triggered when error has occurred during play
    @Override
    public void onPlayException(SimpleMediaPlayer player, Exception e) {
        Log.e(TAG, "Music Player failed: " + e.getMessage());

        //If we failed to play, stop and release the player
        stopMusic();
    }

    //Event triggered when music playback has started
    @Override
    public void onPlayStarted(SimpleMediaPlayer player) {
        Log.d(TAG, "Music track started.");
    }

    //Event triggered when music playback has stopped
    @Override
    public void onPlayStopped(SimpleMediaPlayer player) {
        Log.d(TAG, "Music player has stopped.");
        stopMusic();
    }

    //Starts playback of information from sound info
    public void playEffectInfo(SoundInfo soundInfo, int streamId) {
    	if (shouldUseNativeEngine()) {
    		//Prepare effect
    		if (!loadSoundInfo(soundInfo, streamId, true)) {
    			Log.e(TAG, "Failed to load sound effect: " + soundInfo.filename);
    			return;
    		}

    		synchronized(nativeLock) {
    			NativeAudio.applyEffectParams(streamId, soundInfo.volume, soundInfo.pitch, soundInfo.x, soundInfo.y, soundInfo.speed, soundInfo.radius);
	    		NativeAudio.playEffect(streamId);
			}
    	}
    }

    //Starts playback of information from sound info compat
    public void playEffectInfoCompat(SoundInfoCompat soundInfo, int streamId) {
    	if (shouldUseNativeEngine()) {
    		//Prepare effect
    		if (!loadSoundInfoCompat(soundInfo, streamId, true)) {
    			Log.e(TAG, "Failed to load sound effect: " + soundInfo.getFilename());
    			return;
    		}

    		synchronized(nativeLock) {
                NativeAudio.applyEffectParams(streamId, soundInfo.getVolume(), soundInfo.getPitch(), soundInfo.getXPos(), soundInfo.getYPos(), soundInfo.getSpeed(), soundInfo.getRadius());
	    		NativeAudio.playEffect(streamId);
			}
    	}
    }

    //Plays the URI with music player
	public boolean playMusic(String path) {
		synchronized (this) {
			if (isMusicAvailable()) {
				//Simple music player class
				stopMusic();

				//Start playing media
				Log.d(TAG, "Creating music player for URI: " + path);
				mMusicPlayer = createPlayer(mExoUserAgent);
				if (mMusicPlayer.prepare(path, -1)) {
					Log.d(TAG, "Music Player is prepared.");

					//Sets volume to correct value
					mMusicPlayer.setVolume(getScaledVolume());

                    //Start playback of media
                    mMusicPlayer.play();

					//Start the animation timer
					startAnimationTimer();
				} else {
					Log.e(TAG, "Failed to prepare Music player.");

                    //Stop player
                    stopMusic();
				}

				// True means only that music is available, not that prepare succeeded. A failed
				// prepare still returns true.
				return true;
			}

		}

		return false;
	}

	public void playSilence() {
    }

    //Plays the sound effect according to the name
    public void playSoundEffect(String name) {
    	if (mSoundEffects.containsKey(name)) {
    		Log.d(TAG, "Playing effect with name: " + name);
    		int streamId = (int)mSoundEffects.get(name);
    		float volume = getEffectVolume();
    		// Arguments are priority 1, loop 0 (play once) and rate 1.0 (normal speed), with the
    		// same volume on both channels.
    		mSoundPool.play(streamId, volume, volume, 1, 0, 1.0f);
    	} else {
    		Log.d(TAG, "Attempted to play effect that is not loaded: " + name);
    	}
    }

	//Plays the information from sound info and loads it into the AudioEngine
    public void playSoundInfo(SoundInfo soundInfo, boolean usePrimary) {
    	playSoundScene(new SoundScene(soundInfo), usePrimary);
    }

	//This version of play loads the compiled sound scene into the audioengine and begins playback
    public int playSoundScene(SoundScene soundScene, boolean usePrimary) {
    	// stop() clears the previous Java threads or native streams and stops any playing music
    	// before the new scene loads.
    	stop();
    	stopSilence();

    	if (shouldUseNativeEngine()) {
    		return playSoundSceneNative(soundScene);
    	} else {
    		return playSoundSceneJava(soundScene, usePrimary);
    	}
    }

	//Removes the animation listener
    public void removeAnimationListener(@NonNull AnimationListener listener) {
    	if (mAnimationListeners != null) {
    		mAnimationListeners.remove(listener);
    	}
    }

	//Sets the balance, clamped to -1..1
    public void setBalance(float balance) {
		  if (balance > 1) balance = 1;
		  if (balance < -1) balance = -1;
		  mBalance = balance;

		  // In Java mode, balance is only stored. Running threads are not updated.
		  if (shouldUseNativeEngine()) {
			  synchronized(nativeLock) {
				  NativeAudio.setBalance(mBalance);
			  }
		  }

    }

	//Sets the buffer factor for playback
    public void setBufferFactor(int factor) {
    	// A factor of zero or less becomes 1.
    	mBufferFactor = factor <= 0 ? 1 : factor;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		// setNativeBufferSize locks nativeLock again. Nested locking on the same monitor
	    		// is reentrant.
	    		setNativeBufferSize(mBufferFactor);
	    	}
    	}
    }

    public void setDecodeCaching(boolean enabled) {
        if (shouldUseNativeEngine()) {
            synchronized (nativeLock) {
                NativeAudio.setDecodeCaching(enabled);
            }
        }
    }

	//Sets the sound effect volume
    public void setEffectVolume(float volume) {
    	//Even though we are passing this natively, we validate here first
        if (volume < 0) {
        	volume = 0.0f;
        } else if (volume > 1) {
        	volume = 1.0f;
        }

    	if (shouldUseNativeEngine()) {
    		synchronized (nativeLock) {
    			try {
    				NativeAudio.setEffectVolume(volume);
    			} catch (Exception e) {
    				Log.e(TAG, "Failed to natively set effect volume: " + e.getMessage());
    			}
    		}
    	}
    }

	//Sets the fading factor
    public void setFadeFactor(float fadeFactor) {
    	//Even though we are passing this natively, we validate here first
    	if (fadeFactor < 0) { 
    		fadeFactor = 0.0f;
    	}if (fadeFactor > mMaxFadeFactor) {
    		fadeFactor = mMaxFadeFactor;
    	}
    	
    	mFadeFactor = fadeFactor;
    	
    	if (shouldUseNativeEngine()) {
	        synchronized(nativeLock) {
	        	NativeAudio.setFadeFactor(mFadeFactor);
	        }
    	} else {
    		final int size = mAudioThreads.size();
    		for (int i=0; i < size; i++) {
    			AudioThread thread = mAudioThreads.get(i);
    			thread.setFadeFactor(fadeFactor);
    		}
    	}
    }

	//Sets the max fading factor
    public void setMaxFadeFactor(float maxFactor){
      // The max fade is kept within 0..1.
      if (maxFactor > 1) maxFactor = 1; 
      if (maxFactor < 0) maxFactor = 0;
      mMaxFadeFactor = maxFactor;
    }

	//Sets the max number of sounds
    public void setMaxSounds(int maxSounds) {
    	// At least one sound is always allowed.
    	if (maxSounds < 1) {
    		maxSounds = 1;
    	}

    	mMaxSounds = maxSounds;
    }

	//Sets monoplayback on engine
    public void setMonoPlayback(boolean monoPlayback) {
    	mMonoPlayback = monoPlayback;

    	if (shouldUseNativeEngine()) {
	    	synchronized(nativeLock) {
	    		NativeAudio.setMonoPlayback(mMonoPlayback);
	    	}
    	}
    }

	//THe pitch setting | Clamps > -1.0f |< 1.0f
    public void setPitch(float pitch) {
      if (pitch > 1.0f) { 
    	  pitch = 1.0f;
      }

      if (pitch < -1.0f) {
    	  pitch = -1.0f;
      }

      mPitch = pitch;
      
      //IF using native audio, set the values immediately without restart
      if (shouldUseNativeEngine()) {
    	  synchronized(nativeLock) {
        	NativeAudio.setPitch(mPitch);
    	  }
      } else {
    	//Update all our audio threads here
  		final int size = mAudioThreads.size();
  		for (int i=0; i < size; i++) {
  			AudioThread thread = mAudioThreads.get(i);
  			thread.setPitch(pitch);
  		}
      }
    }

	//Sets the stereo volumes for left and right channel
    public void setStereoVolume(float volumeLeft, float volumeRight) {
        if (volumeLeft < 0) volumeLeft = 0.0f;
        if (volumeLeft > 1) volumeLeft = 1.0f;
        if (volumeRight < 0) volumeRight = 0.0f;
        if (volumeRight > 1) volumeRight = 1.0f;
        mVolumeLeft = volumeLeft;
        mVolumeRight = volumeRight;
        
        //IF using native audio, set the values immediately without restart
        if (shouldUseNativeEngine()) {
        	//We don't have a way to set this with nativeaudio (yet), so we just set value
        	//so this can be picked up if needed.  All values will be left and right IF
        	//using native.
        } else {
      	  //Update all our audio threads
    		final int size = mAudioThreads.size();
    		for (int i=0; i < size; i++) {
    			AudioThread thread = mAudioThreads.get(i);
    			thread.setStereoVolume(mVolumeLeft, mVolumeRight);
    		}
        }
    }

    public void setTargetFadeFactor(float fadeFactor, float targetFadeFactor, float length, boolean crossFading) {
        if (shouldUseNativeEngine()) {
            if (fadeFactor > 1) fadeFactor = 1;
            if (fadeFactor < 0) fadeFactor = 0.0f;
            if (targetFadeFactor > 1) targetFadeFactor = 1;
            if (targetFadeFactor < 0) targetFadeFactor = 0;
            // Only fadeFactor is capped by mMaxFadeFactor here. targetFadeFactor is capped only at
            // 1.
            if (fadeFactor > mMaxFadeFactor) fadeFactor = mMaxFadeFactor;

            // A zero or negative length becomes one second, so the division below never divides by
            // zero.
            if (length <= 0) length = 1;
            float increment = 1f/30f; //30fps
            // This is the per-frame step, spread over the given length in seconds. For example,
            // with length 2, fadeFactor 1 and target 0.25: 0.0333 / 2 = 0.01667, and 0.01667 *
            // 0.75 gives 0.0125 per frame, which is 60 frames.
            float delta = increment / length;

            delta *= Math.abs(fadeFactor - targetFadeFactor);

            //The second factor is the starting value, the first is the value faded towards
            if (crossFading) {
                //Set values for native engine - these are set before target so code will change value
                //after cross fading has began
                synchronized (nativeLock) {
                    NativeAudio.setCrossFadeFactor(targetFadeFactor);
                    // The current cross-fade value is set to the target argument first, and the
                    // fade then runs toward the fadeFactor argument. Swapping these two calls
                    // changes which end the ramp starts from.
                    NativeAudio.setTargetCrossFade(fadeFactor, delta);
                }
            } else {
                // This is the non-cross-fade path. The Java-side and native current fade jumps to
                // targetFadeFactor, which setFadeFactor also caps at mMaxFadeFactor. The native
                // fade then ramps toward fadeFactor.
                setFadeFactor(targetFadeFactor);
                synchronized (nativeLock) {
                    NativeAudio.setTargetFadeFactor(fadeFactor, delta);
                }
            }
        } else {
            // The Java engine has no ramp. It jumps straight to fadeFactor, and targetFadeFactor,
            // length and crossFading are ignored.
            setFadeFactor(fadeFactor);
            //javaSim java version not yet implemented
        }
    }

	//Sets the threading count on native player
    public void setThreadedPlayback(int numThreads) {
    	if (shouldUseNativeEngine()) {
    		setNativeThreadedPlayback(numThreads);
    	}
    }

	//Sets the animation flag
    public void setUseAnimations(boolean useAnimations) {
    	mUseAnimations = useAnimations;
    }

	//Sets the use native engine setting
    public void setUseNativeEngine(boolean useEngine) {
    	synchronized (this) {
    		mUseNativeEngine = useEngine;

    		// createEngine runs every time native mode is set to true, including repeated calls.
    		if (shouldUseNativeEngine()) {
            	synchronized(nativeLock) {
            		Log.d(TAG, "Attempting to use native audio.");
            		NativeAudio.createEngine();
            	}
            }
		}
    }

	//Sets the sound volume on both channels (overall)
    public void setVolume(float volume) {
    	if (volume < 0) { 
    		volume = 0;
    	} 
    	if (volume > 1) { 
    		volume = 1;
    	}
    	
    	mVolumeLeft = volume;
    	mVolumeRight = volume;
    	
    	if (shouldUseNativeEngine()) {
        	synchronized(nativeLock) {
            	NativeAudio.setVolume(volume);
                }
    	} else {
    		// In Java mode this goes through setStereoVolume so running threads receive the new
    		// level.
    		setStereoVolume(mVolumeLeft, mVolumeRight);
    	}

    }

	//Flag to determine if we are using animations
    public boolean shouldUseAnimations() {
    	return mUseAnimations;
    }

	//Flag to determine if we should use native engine
    public boolean shouldUseNativeEngine() {
        return mUseNativeEngine;
    }

	//Instantiates the animation timer and handler
    public void startAnimationTimer() {
    	// Any existing timer is cancelled first so only one timer posts animate calls. Two live
    	// timers would double the animation speed.
    	stopAnimationTimer();

    	//Create the 30 fps timer for animate updating
        final TimerTask animateTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The handler and runnable are created lazily on the timer thread and reused for
                // every tick. Posting to the main looper means animate, listeners and the music
                // volume update always run on the main thread.
                if (_animationHandler == null) {
                    _animationHandler = new Handler(Looper.getMainLooper());
                }

            	//Call the animation change on the main thread with one frame of time
                if (_animationRunnable == null) {
                	// Delta is a fixed 1/30 s, not the measured elapsed time. A late or bunched
                	// tick still advances animations by one frame.
                	_animationRunnable = () -> animate(1f / 30f);
                }

                //Update the handler - Schedules runnable to run on main thread
                _animationHandler.post(_animationRunnable);
            }
        };

        //Start the timer at initial delay of 0ms and execute every 33ms (30 fps)
        mAnimateTimer = new Timer();
        // The period is 1000/30, which integer division makes 33 ms. The real rate is therefore
        // about 30.3 ticks per second, while each tick still reports 1/30 s.
        mAnimateTimer.scheduleAtFixedRate(animateTimerTask, 0, 1000/30);
    }

	//Stops all sound players from playing
    public void stop() {
    	if (shouldUseNativeEngine()) {
    		//Stop the animation timer first
    		stopAnimationTimer();

    		synchronized(nativeLock) {
    			NativeAudio.stop();
			}
    	} else {
    		final int size = mAudioThreads.size();
    		for (int i = 0;i < size; i++){
    			try {
                    AudioThread thread = mAudioThreads.get(i);
    			    thread.quit();
    			} catch (Exception e) {
    				Log.e(TAG, "Exception on thread quit: " + e.getMessage());
    			}
    		}

    		// The list is cleared so the next scene's start loop sees only new threads.
    		mAudioThreads.clear();
    	}

    	if (isMusicPlaying()) {
    		stopMusic();
    	}
    }

	//Stops audio engine animation timer
    public void stopAnimationTimer() {
		try {
			if (mAnimateTimer != null) {
				// Cancelling stops future ticks only. A runnable already posted to the main
				// handler may still run animate once more.
				mAnimateTimer.cancel();
				mAnimateTimer = null;
			}
		} catch(Exception e) {
            Log.e(TAG, "Failed to stop animation timer: " + e.getMessage());
		}
    }

	//Stops all effect sounds easily
    public void stopEffects(){
    	if (shouldUseNativeEngine()) {
    		synchronized(nativeLock) {
    			NativeAudio.stopEffects();
			}
    	}
    }

	//Stops music if music is playing
    public void stopMusic() {
    	synchronized (this) {
            if (isMusicAvailable()) {
                if (mMusicPlayer != null) {
                    Log.d(TAG, "Stopping music player.");

                    // stop is called only while playing, but the player is released either way.
                    if (mMusicPlayer.isPlaying()) {
                        mMusicPlayer.stop();
                    }

                    releaseMusicPlayer();
                }

                //Stops animation timer, unless a sound scene still animates through it
                if (!isPlaying()) {
                    stopAnimationTimer();
                }
            }
    	}
    }

    public void stopSilence() {
    }
}
