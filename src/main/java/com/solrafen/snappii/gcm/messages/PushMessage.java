package com.solrafen.snappii.gcm.messages;

import android.content.Context;

import java.util.Map;

/**
 * One kind of push message, handling the push's data.
 */
public interface PushMessage {
    /**
     * Gets the push's data map as it arrived; called once for each received message.
     */
    void process(Context context, Map<String, String> data);
}
