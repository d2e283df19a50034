// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, a Google cloud
// service these machines can't reach). The push service delivers a message as an intent to the app's subclass:
// action "com.google.firebase.MESSAGING_EVENT", the data payload as string extras, "google.sent_time" (long, ms).
// As in the real library, onMessageReceived runs on the service's worker thread, one message at a time.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
