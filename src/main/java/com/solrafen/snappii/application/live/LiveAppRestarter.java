/*
 * Builds an intent for the package's launch activity with the load request attached. Started from
 * outside an activity, it opens in a new task after the old task is cleared.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.SnappiiAppModule;

/**
 * Starts the launcher (splash) screen anew, in a new task, with the request to load.
 */
public class LiveAppRestarter implements AppRestarter {

    @Override
    public Intent getRestartIntent(SnappiiAppModule appModule) {
        // Uses the application context, so no activity is needed to restart.
        return forceStart(SnappiiApplication.getContext(), appModule.getAppLoadRequest());
    }

    @Override
    public Intent forceStart(Context context, AppLoadRequest request) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK together with NEW_TASK finishes the task's existing activities before the
        // launcher starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return request.putTo(intent);
    }
}
