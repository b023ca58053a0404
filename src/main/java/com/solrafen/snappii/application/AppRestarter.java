package com.solrafen.snappii.application;

import android.content.Context;
import android.content.Intent;

/**
 * Relaunches the app's loading with a load request.
 */
public interface AppRestarter {
    Intent getRestartIntent(SnappiiAppModule appModule);

    /**
     * getRestartIntent reuses the module's current request; forceStart takes any request.
     */
    Intent forceStart(Context context, AppLoadRequest request);
}
