// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the real library is
// not served here), for the app's tests and start: a message built from a Bundle, whose data is the
// bundle's string entries less the routing keys ("google.*", "gcm.*", from, message_type, collapse_key).
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle; }

    /** The message's data payload (key to value). */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }
}
