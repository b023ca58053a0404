/*
 * On click, takes the trimmed e-mail from the login field and validates it. A validation error is
 * toasted. Otherwise the clicked view is disabled and a password reset is requested. Both outcomes
 * re-enable the view and toast a message: the server's answer, a localized API error, or a generic
 * localized "Error".
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * Asks the processor for a password reset of the e-mail typed in the login field and shows
 * its answer.
 */
public class ForgotPasswordListener implements View.OnClickListener {

    private final EditText loginField;
    private final NewSnappiiRequestor requestor;

    public ForgotPasswordListener(EditText loginField, NewSnappiiRequestor requestor) {
        this.loginField = loginField;
        this.requestor = requestor;
    }

    @Override
    public void onClick(final View v) {
        String email = loginField.getText().toString().trim();
        // Any password passes here: only the e-mail is checked.
        String error = LoginUtils.validateUserCredentials(email, "-");
        // An empty error string means the e-mail passed; the result is used without a null check.
        if (!error.isEmpty()) {
            Toast.makeText(v.getContext(), error, Toast.LENGTH_LONG).show();
            return;
        }
        // The view stays disabled until either callback runs, so repeated taps cannot send
        // overlapping reset requests.
        v.setEnabled(false);
        requestor.resetPassword(email, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String message) {
                v.setEnabled(true);
                Toast.makeText(v.getContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception e) {
                v.setEnabled(true);
                // Only a SnappiiApiException is turned into its localized message; any other
                // exception shows the generic localized "Error" text instead of its own message.
                String message = e instanceof SnappiiApiException
                        ? SnappiiApiExceptionHelper.getLocalizedMessageError((SnappiiApiException) e)
                        : Utils.getLocalString("Error", "Error");
                Toast.makeText(v.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
