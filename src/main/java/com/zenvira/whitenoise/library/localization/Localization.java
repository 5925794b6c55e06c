package com.zenvira.whitenoise.library.localization;

import android.content.Context;

import com.zenvira.library.helpers.AppContext;
import com.zenvira.whitenoise.library.database.model.shared.WNSoundsData;
import com.zenvira.whitenoise.library.events.Event;

/**
 * Text in the user's language: app strings looked up by resource name, and the shown names of
 * sounds, groups and timers.
 */
public class Localization {

    /**
     * The app string resource named by key in the current locale, or defaultValue when the app
     * has no such string or is not running yet.
     */
    public static String str(String key, String defaultValue) {
        Context context = AppContext.getApp();
        if (context == null || key == null) {
            return defaultValue;
        }

        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : defaultValue;
    }

    public static String name(WNSoundsData item) {
        return item.localizedName();
    }

    /**
     * Timer names are stored already translated, when the timer is created.
     */
    public static String name(Event event) {
        return event.getName();
    }
}
