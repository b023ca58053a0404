// Stand-in for the YouTube Android Player API, which can't be had: why a player could not be
// set up.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    /** No developer key was given. */
    DEVELOPER_KEY_INVALID;

    /** Whether the user can fix it, for example by installing the YouTube app. */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that tells the user what went wrong. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The video player could not be set up (" + name() + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
