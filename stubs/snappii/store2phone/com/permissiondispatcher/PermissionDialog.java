// Part of the replacement for the app maker's permission library
// (snappii.store2phone.com.permissiondispatcher), which can't be had: the explanation shown after
// a refused permission.
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

/** Tells why a permission is needed and offers the app's system settings, where it can be granted. */
public class PermissionDialog {

    private final Context context;
    private final String message;
    private final String openSettingsButton;
    private final String negativeButtonText;

    private PermissionDialog(Builder builder) {
        context = builder.context;
        message = builder.message;
        openSettingsButton = builder.openSettingsButton;
        negativeButtonText = builder.negativeButtonText;
    }

    /** Shows the dialog; its context must have an AppCompat theme. */
    public void showExplanation() {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(openSettingsButton, (dialog, which) -> openSettings())
                .setNegativeButton(negativeButtonText, null)
                .show();
    }

    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class Builder {

        private final Context context;
        private String message;
        private String openSettingsButton;
        private String negativeButtonText;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOpenSettingsButton(String text) {
            openSettingsButton = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            negativeButtonText = text;
            return this;
        }

        public PermissionDialog build() {
            return new PermissionDialog(this);
        }
    }
}
