/*
 * Keeps app settings in one SharedPreferences store, with typed get and set calls keyed by the
 * string constants below, and hands out one shared instance. sharedInstance builds the object on
 * its first call, and every later call gets that same object whatever context is passed. Each
 * getter returns the caller's default when the read throws, for example when the key holds another
 * type, and logs the error instead of passing it on. Setters and removeKey queue each change with
 * apply, so the change is visible in memory at once and written to disk later.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

public class AppSettings
{
  public static final String TAG = "AppSettings";

  // keys
  public static final String KEY_ENGINE_PLAYING = "engine_playing";
  /**
   * Each value is stored under the quoted string, not under the constant name, so renaming a
   * constant is harmless but changing its string leaves values saved under the old string unread.
   */
  public static final String KEY_SOUNDLIST = "soundlist";
  public static final String KEY_BACKGROUND_AUDIO = "background_audio";

  public static final String KEY_SOUND_BALANCE = "sound_balance";
  public static final String KEY_SOUND_VOLUME = "sound_volume";
  public static final String KEY_SOUND_PITCH = "sound_pitch";
  public static final String KEY_IGNORE_EVENTS = "ignore_events";
  public static final String KEY_ALLOW_PLAY_CONTROL = "allow_play_control";
  public static final String KEY_LOOP_PLAYLIST = "loop_playlist";
  public static final String KEY_DISABLE_REMOTE_CONTROLS = "disable_remote_controls";
  public static final String KEY_AUTOPLAY_AUDIO = "autoplay_audio";
  public static final String KEY_BATTERY_SAVER = "battery_saver";
  public static final String KEY_LAST_VERSION = "lastversion";
  public static final String KEY_LAST_VERSION_NAME = "lastversionname";

  public static final String KEY_CROSSFADE_VOLUME = "crossFadeVolume";
  public static final String KEY_BUFFER_SIZE = "bufferSize_str3";

  public static final String KEY_PREVIOUS_RING_VOLUME = "prev_ring_volume";
  public static final String KEY_PREVIOUS_RINGMODE = "prev_ringer_mode";
  public static final String KEY_PREVIOUS_RINGMODE_SILENT = "prev_ringer_silent";
  public static final String KEY_PREVIOUS_NOTIFICATION_VOLUME = "prev_note_volume";
  public static final String KEY_PREVIOUS_NOTIFICATION_FILTER = "prev_note_filter";

  public static final String KEY_THREADED_PLAYBACK = "threadedPlayback2";

  /**
   * Created by the first sharedInstance call and never reset by this class.
   */
  private static AppSettings gAppSettings;
  /**
   * The application context is kept rather than the caller's, so holding this object does not keep
   * an activity or service alive.
   */
  protected Context mContext;
  protected SharedPreferences mSharedPrefs;

  /**
   * Only the first call's context is used: a null context on that first call raises
   * IllegalArgumentException, and later calls ignore the argument.
   */
  public static AppSettings sharedInstance(Context context)
  {
    if (gAppSettings == null) {
      gAppSettings = new AppSettings(context);
    }
    return gAppSettings;
  }

  protected AppSettings(Context context)
  {
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }

    mContext = context.getApplicationContext();
    mSharedPrefs = Utils.getDefaultSharedPreferences(mContext);
  }

  /**
   * Answers false instead of throwing when no preferences store was obtained.
   */
  public boolean containsKey(String key)
  {
    if (mSharedPrefs == null) return false;

    return mSharedPrefs.contains(key);
  }

  /**
   * Example: if KEY_SOUND_VOLUME was saved with setFloatForKey, reading it here makes getBoolean
   * throw ClassCastException, which is logged and turned into defaultValue; the other typed
   * getters behave the same way.
   */
  public boolean getBooleanForKey(String key, boolean defaultValue)
  {
    try {
      return mSharedPrefs.getBoolean(key, defaultValue);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read boolean: " + e.getMessage());
      return defaultValue;
    }
  }

  public float getFloatForKey(String key, float defaultValue)
  {
    try {
      return mSharedPrefs.getFloat(key, defaultValue);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read float: " + e.getMessage());
      return defaultValue;
    }
  }

  public int getIntForKey(String key, int defaultValue)
  {
    try {
      return mSharedPrefs.getInt(key, defaultValue);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read int: " + e.getMessage());
      return defaultValue;
    }
  }

  public long getLongForKey(String key, long defaultValue)
  {
    try {
      return mSharedPrefs.getLong(key, defaultValue);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read long: " + e.getMessage());
      return defaultValue;
    }
  }

  /**
   * Returns null when the key is absent or the read fails.
   */
  public String getStringForKey(String key)
  {
    return getStringForKey(key, null);
  }

  public String getStringForKey(String key, String defaultValue)
  {
    try {
      return mSharedPrefs.getString(key, defaultValue);
    } catch (Exception e) {
      Log.e(TAG, "Failed to read string: " + e.getMessage());
      return defaultValue;
    }
  }

  public void removeKey(String key)
  {
    mSharedPrefs.edit().remove(key).apply();
  }

  /**
   * Each setter opens its own editor and applies it, so several setter calls in a row become
   * several separate writes.
   */
  public void setBooleanForKey(String key, boolean value)
  {
    mSharedPrefs.edit().putBoolean(key, value).apply();
  }

  public void setFloatForKey(String key, float value)
  {
    mSharedPrefs.edit().putFloat(key, value).apply();
  }

  public void setIntForKey(String key, int value)
  {
    mSharedPrefs.edit().putInt(key, value).apply();
  }

  public void setLongForKey(String key, long value)
  {
    mSharedPrefs.edit().putLong(key, value).apply();
  }

  public void setStringForKey(String key, String value)
  {
    // Passing a null value removes the key, as SharedPreferences.Editor.putString defines.
    mSharedPrefs.edit().putString(key, value).apply();
  }
}
