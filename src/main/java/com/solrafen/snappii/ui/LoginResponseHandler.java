package com.solrafen.snappii.ui;

import android.app.Activity;
import android.widget.Toast;

import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.utils.Utils;

import timber.log.Timber;

/**
 * A login or sign-up answer for a screen: a refusal or failure is shown to the user as the
 * processor's (localised) message.
 */
public class LoginResponseHandler extends BasicLoginResponseHandler {

    private final Activity activity;
    private final String login;

    public LoginResponseHandler(Activity activity, String login, LoginResponseListener listener) {
        super(listener);
        this.activity = activity;
        this.login = login;
    }

    @Override
    public void onError(Throwable e) {
        Timber.w(e, "Login of %s failed", login);
        String message = e instanceof SnappiiApiException
                ? SnappiiApiExceptionHelper.getLocalizedMessageError((SnappiiApiException) e)
                : Utils.getLocalString("Error", "Error");
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        super.onError(e);
    }
}
