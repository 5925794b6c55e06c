/*
 * Lazily creates one SharedAppSettings for the process and returns it on every call. After the
 * superclass constructor runs, the inherited mContext and mSharedPrefs are re-pointed at the
 * application context. Only the context given to the first getInstance call is used, and later
 * arguments are ignored.
 */
package app.generator;

import android.content.Context;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.AppSettings;

/**
 * Shared app settings.
 * Stores simple key/value settings in a common settings store.
 */
public class SharedAppSettings extends AppSettings {

    private static SharedAppSettings instance;

    private SharedAppSettings(Context context) {
        super(context);

        context = context.getApplicationContext();
        mContext = context;
        mSharedPrefs = Utils.getDefaultSharedPreferences(mContext);
    }

    public static SharedAppSettings getInstance(final Context context) {
        if (null == instance) {
            instance = new SharedAppSettings(context);
        }

        return instance;
    }

}
