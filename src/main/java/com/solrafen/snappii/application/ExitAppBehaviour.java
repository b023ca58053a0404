package com.solrafen.snappii.application;

import android.app.Activity;

/**
 * What leaving the app does.
 */
public interface ExitAppBehaviour {
    /**
     * LiveExitBehaviour finishes the activity's whole task.
     */
    void exit(Activity activity);
}
