// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which the
// package registry here does not serve. It holds only the members the app calls; no message
// arrives from any server: a message is handed to the service by the code or a test.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message in the shape the messaging bundle carries it: the notification part under the
 * "gcm.n.title" and "gcm.n.body" keys, the data part under every other key that is not one of the
 * reserved "gcm."/"google."/"from" keys.
 */
public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")
                        && !key.equals("from") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        if (notification == null && (bundle.containsKey("gcm.n.title") || bundle.containsKey("gcm.n.body"))) {
            notification = new Notification(bundle.getString("gcm.n.title"), bundle.getString("gcm.n.body"));
        }
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
