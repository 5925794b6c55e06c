// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging). There
// is no messaging server: topic subscriptions are kept in memory; each request
// completes at once, with its listeners called on the main looper.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new LinkedHashSet<>();
    private boolean mAutoInitEnabled = false;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        mAutoInitEnabled = enabled;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        mTopics.add(checkTopic(topic));
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        mTopics.remove(checkTopic(topic));
        return Tasks.forResult(null);
    }

    private static String checkTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic + " does not match the allowed format " + TOPIC_NAME.pattern());
        }
        return topic;
    }
}
