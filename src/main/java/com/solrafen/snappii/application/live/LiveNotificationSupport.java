/*
 * Registers the device for push by passing the app id, the logged-in user's id and the
 * definition's app state to RegistrationIntentService. Unregistering is handed to the same
 * service.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.gcm.RegistrationIntentService;

/**
 * Push notifications of the live app through Firebase and the processor's registerForNotification.
 */
public class LiveNotificationSupport implements NotificationSupport {
    @Override
    public boolean isSupportPushNotifications() {
        // Always true for the live app.
        return true;
    }

    @Override
    public void register(Context context, String appId) {
        Config config = SnappiiApplication.getConfig();
        // Requires a logged-in user; the id is sent as text.
        String userId = String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID());
        // When no definition is loaded, "2" is sent in place of the app state.
        RegistrationIntentService.start(context, appId, userId, config != null ? config.getAppState() : "2");
    }

    @Override
    public void unregister(Context context, String senderId) {
        RegistrationIntentService.unregister(context, senderId);
    }
}
