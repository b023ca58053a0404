/*
 * Shows a dialog that back presses and outside taps cannot dismiss, so the user must pick Accept
 * or Cancel, and each button calls the matching listener method. The texts come from
 * Utils.getLocalString under fixed keys, with English fallbacks.
 */
package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks the user to accept the app's use of cookies.
 */
public final class CookieConfirmationDialog {

    /** The user's answer. */
    public interface Listener {
        void onCancel();

        void onAccept();
    }

    private CookieConfirmationDialog() {
    }

    public static void show(Activity activity, Listener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("cookieConfirmationMessage",
                        "This app uses cookies. Do you accept them?"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("acceptButton", "Accept"),
                        (dialog, which) -> listener.onAccept())
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                        (dialog, which) -> listener.onCancel())
                .show();
    }
}
