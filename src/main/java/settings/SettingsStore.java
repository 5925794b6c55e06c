package settings;

import android.content.Context;

import com.zenvira.library.Log;
import com.zenvira.whitenoise.library.AppSettings;

/**
 * The app's settings: the AppSettings store, the app-level switches read from it, and the
 * migration of stored settings to the current settings version.
 */
public class SettingsStore extends AppSettings {

    public static final String TAG = "SettingsStore";

    private static final String KEY_SETTINGS_VERSION = "settings_version";

    /**
     * The settings screen keeps each list choice as a string and writes an int copy, which the
     * readers use, only when the choice changes.
     */
    private static final String[][] LIST_INT_KEYS = {
            {"alarm_snooze_time_str", "alarm_snooze_time"},
            {"clockType_str", "clockType"},
            {"bufferSize_str3", "bufferSize3"}
    };

    private static SettingsStore instance;

    private SettingsStore(Context context) {
        super(context);
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static SettingsStore sharedInstance(Context context) {
        if (null == instance) {
            instance = new SettingsStore(context);
        }

        return instance;
    }

    public static SettingsStore get(Context context) {
        return sharedInstance(context);
    }

    public static SettingsStore getInstance(Context context) {
        return sharedInstance(context);
    }

    public static SettingsStore getSettings(Context context) {
        return sharedInstance(context);
    }

    /**
     * Brings the stored settings up to the given version: the int copies of the list choices are
     * rewritten from the stored choices, then the version is stored. Nothing runs when the stored
     * version is already at or above the given one.
     */
    public void update(int version) {
        int storedVersion = getIntForKey(KEY_SETTINGS_VERSION, 0);
        if (storedVersion >= version) {
            return;
        }

        Log.i(TAG, "Updating settings from version " + storedVersion + " to " + version);
        for (String[] keys : LIST_INT_KEYS) {
            String value = getStringForKey(keys[0]);
            if (value != null) {
                try {
                    setIntForKey(keys[1], Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Ignoring invalid value of " + keys[0] + ": " + value);
                }
            }
        }

        setIntForKey(KEY_SETTINGS_VERSION, version);
    }

    public boolean shouldQueryMarketEngine() {
        return !getBooleanForKey("disable_market_engine", false);
    }

    public boolean isAppRaterEnabled() {
        return !getBooleanForKey("disable_apprater", false);
    }

    public boolean isAutoSleepEnabled() {
        return getBooleanForKey("auto_sleep", false);
    }

    /**
     * Seconds without interaction before the home screen turns to the sleep view.
     */
    public int getAutoSleepDelay() {
        return getIntForKey("auto_sleep_delay", 300);
    }
}
