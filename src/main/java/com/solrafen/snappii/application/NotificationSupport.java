package com.solrafen.snappii.application;

import android.content.Context;

/**
 * Registers the device for the app's push notifications.
 */
public interface NotificationSupport {
    boolean isSupportPushNotifications();

    /**
     * register takes the app id and unregister the sender id; these are different values.
     */
    void register(Context context, String appId);

    void unregister(Context context, String senderId);
}
