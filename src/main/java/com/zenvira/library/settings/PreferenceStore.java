/*
 * The two static factories are the only way to get an instance; each wraps the SharedPreferences
 * of the application context. Reads go straight to it, and every write opens its own editor and
 * calls apply, so several puts are separate commits and no failed disk write is reported.
 */
package com.zenvira.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvira.library.utils.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A key/value store over one SharedPreferences file: the app's default preferences or a named
 * file. Writes are applied asynchronously.
 */
public class PreferenceStore {

    private final SharedPreferences mPrefs;

    private PreferenceStore(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /**
     * The store over the app's default preferences, the file the settings use.
     */
    public static PreferenceStore defaultStore(Context context) {
        // Application context, so a store kept in a field does not hold an activity.
        return new PreferenceStore(Utils.getDefaultSharedPreferences(context.getApplicationContext()));
    }

    public static PreferenceStore withName(Context context, String name) {
        return new PreferenceStore(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public boolean contains(String key) {
        return mPrefs.contains(key);
    }

    public Map<String, ?> getAll() {
        return mPrefs.getAll();
    }

    public boolean getBool(String key, boolean defaultValue) {
        // Throws ClassCastException if the key holds a value of another type; the default is
        // returned only for a missing key.
        return mPrefs.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public void putBool(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void putFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    /**
     * Empties the whole file; with defaultStore that includes every settings key.
     */
    public void clear() {
        mPrefs.edit().clear().apply();
    }

    public boolean stringSetContains(String key, String value) {
        // A missing key reads as no set, so the answer is false rather than an exception.
        Set<String> set = mPrefs.getStringSet(key, null);
        return set != null && set.contains(value);
    }

    /**
     * The stored set is copied before it changes, since SharedPreferences does not allow the set
     * it returns to be modified.
     */
    public void putInStringSet(String key, String value) {
        Set<String> set = new HashSet<>(mPrefs.getStringSet(key, new HashSet<String>()));
        // add returns false for a value already present, so a duplicate causes no write.
        if (set.add(value)) {
            mPrefs.edit().putStringSet(key, set).apply();
        }
    }

    public void removeFromStringSet(String key, String value) {
        Set<String> set = new HashSet<>(mPrefs.getStringSet(key, new HashSet<String>()));
        // Removing the last value stores an empty set, so contains(key) stays true afterwards; a
        // value not in the set causes no write.
        if (set.remove(value)) {
            mPrefs.edit().putStringSet(key, set).apply();
        }
    }
}
