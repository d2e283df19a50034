// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, part of Firebase Cloud Messaging,
// a Google cloud service these machines can't reach). The token is made once on the device, kept in this
// stand-in's own SharedPreferences of the app, and returned on every later call.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = preferences();
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(TOKEN, token).apply();
            }
            return token;
        }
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
