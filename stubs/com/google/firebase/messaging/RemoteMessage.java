// Stand-in for Firebase Cloud Messaging's received message, an outside service: the data of one
// push.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    /** A message whose data are the bundle's string values. */
    public RemoteMessage(Bundle bundle) {
        // This stub keeps every string extra, unlike Firebase, whose getData leaves out reserved
        // keys such as from and google.*.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
