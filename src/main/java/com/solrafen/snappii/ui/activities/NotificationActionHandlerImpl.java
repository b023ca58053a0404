package com.solrafen.snappii.ui.activities;

import android.app.Activity;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.live.LiveAppRestarter;

/**
 * Opens the app a push names: the start screen anew with a load request for it ("dev" loads the
 * saved branch 0, anything else the published branch 2).
 */
public class NotificationActionHandlerImpl {

    /**
     * The current screen is finished after the start screen is launched, so back does not return
     * to it.
     */
    public void handle(Activity activity, long appId, String versionType) {
        AppLoadRequest request = new AppLoadRequest(appId, "dev".equals(versionType) ? 0 : 2);
        request.setBranchSelected(true);
        activity.startActivity(new LiveAppRestarter().forceStart(activity, request));
        activity.finish();
    }
}
