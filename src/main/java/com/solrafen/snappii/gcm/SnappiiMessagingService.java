package com.solrafen.snappii.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrafen.snappii.gcm.messages.CommonPush;
import com.solrafen.snappii.gcm.messages.UpdatePush;

/**
 * Receives pushes: a new-version push (with appVersion) goes to UpdatePush, any other to CommonPush.
 */
public class SnappiiMessagingService extends FirebaseMessagingService {
    /**
     * Only whether the appVersion key is present decides the handler, whatever its value; each
     * message gets a new handler object.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        (message.getData().containsKey("appVersion") ? new UpdatePush() : new CommonPush()).process(this, message.getData());
    }
}
