// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), read from
// the extras FCM delivers: "from", the notification fields under "gcm.n.*" (or
// "gcm.notification.*") and the other keys as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle mBundle;
    private Map<String, String> mData;
    private Notification mNotification;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        if (mData == null) {
            mData = new HashMap<>();
            for (String key : mBundle.keySet()) {
                Object value = mBundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    mData.put(key, (String) value);
                }
            }
        }
        return mData;
    }

    public Notification getNotification() {
        if (mNotification == null && (has("title") || has("body"))) {
            mNotification = new Notification(field("title"), field("body"), has("sound2") ? field("sound2") : field("sound"));
        }
        return mNotification;
    }

    private boolean has(String name) {
        return field(name) != null;
    }

    private String field(String name) {
        String value = mBundle.getString("gcm.n." + name);
        return value != null ? value : mBundle.getString("gcm.notification." + name);
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;
        private final String mSound;

        Notification(String title, String body, String sound) {
            mTitle = title;
            mBody = body;
            mSound = sound;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public String getSound() {
            return mSound;
        }
    }
}
