package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;

import com.solrafen.snappii.application.AppLoadRequest;

/**
 * Opens the app a push names: the app's start screen with a load request for it ("dev" loads the
 * saved branch 0, anything else the published branch 2).
 */
public class NotificationActionHandlerImpl {

    public void handle(Activity activity, long appId, String versionType) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
            return;
        }
        AppLoadRequest request = new AppLoadRequest(appId, "dev".equals(versionType) ? 0 : 2);
        request.setBranchSelected(true);
        request.putTo(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
