// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging, a Google cloud service these
// machines can't reach): the message FirebaseMessagingService reads from the intent the push service delivers.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    /**
     * The "google.sent_time" extra (milliseconds, a long or a numeric string); 0 without it.
     */
    public long getSentTime() {
        Object sentTime = extras.get("google.sent_time");
        if (sentTime instanceof Long) {
            return (Long) sentTime;
        }
        if (sentTime instanceof String) {
            return Long.parseLong((String) sentTime);
        }
        return 0;
    }

    /**
     * The data payload: every string extra except the push service's own ("google.*", "gcm.*", "from",
     * "message_type", "collapse_key").
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
