// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging, a Google cloud service
// these machines can't reach). The subscribed topics are kept in this stand-in's own SharedPreferences of the app
// and can be read back with getTopics().
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String TOPICS = "topics";

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public void subscribeToTopic(String topic) {
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = getTopics();
            topics.add(topic);
            preferences().edit().putStringSet(TOPICS, topics).apply();
        }
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = getTopics();
            topics.remove(topic);
            preferences().edit().putStringSet(TOPICS, topics).apply();
        }
    }

    /**
     * The topics this device is subscribed to (a copy).
     */
    public Set<String> getTopics() {
        return new HashSet<>(preferences().getStringSet(TOPICS, new HashSet<String>()));
    }

    /**
     * The callers pass no Context (the real library gets the application from its own start-up provider), so the
     * application of this process is taken from the framework's ActivityThread.
     */
    private static SharedPreferences preferences() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
