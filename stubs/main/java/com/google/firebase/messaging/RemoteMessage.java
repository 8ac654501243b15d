// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage
// (firebase-messaging, not served): one push as FirebaseMessagingService hands it to the app,
// built from the Bundle the push arrived with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    /** The push: its sender under "from", its data as the other string entries. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The sender, or null. */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data entries, without "from" and without keys of the reserved "google." / "gcm." namespaces. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> entries = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.equals("from") && !key.startsWith("google.")
                        && !key.startsWith("gcm.")) {
                    entries.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(entries);
        }
        return data;
    }
}
