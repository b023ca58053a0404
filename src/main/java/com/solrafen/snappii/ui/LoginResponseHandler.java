package com.solrafen.snappii.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

/**
 * A login or sign-up answer for a screen (or, with the application context, for a form's submit): a
 * refusal or failure is shown to the user as the processor's (localised) message.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {

    private final Context context;
    private final String login;

    public LoginResponseHandler(Context context, String login, LoginResponseListener listener) {
        super(listener);
        this.context = context;
        this.login = login;
    }

    @Override
    public void onError(Throwable e) {
        Timber.w(e, "Login of %s failed", login);
        // Only API exceptions carry the processor's message. Anything else, such as a network
        // failure or a missing user, shows the generic localised "Error".
        String message = e instanceof SnappiiApiException
                ? SnappiiApiExceptionHelper.getLocalizedMessageError((SnappiiApiException) e)
                : Utils.getLocalString("Error", "Error");
        // No toast for a null context or a finishing activity. An application context always shows
        // one.
        if (context != null && !(context instanceof Activity && ((Activity) context).isFinishing())) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        // The listener is told whether or not the toast was shown.
        super.onError(e);
    }
}
