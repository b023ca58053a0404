package com.solrafen.snappii.application.live;

import android.app.Activity;

import com.solrafen.snappii.application.ExitAppBehaviour;

/**
 * Leaving the live app closes its task.
 */
public class LiveExitBehaviour implements ExitAppBehaviour {

    @Override
    public void exit(Activity activity) {
        // Finishes this activity and those below it in the task that share its affinity.
        activity.finishAffinity();
    }
}
