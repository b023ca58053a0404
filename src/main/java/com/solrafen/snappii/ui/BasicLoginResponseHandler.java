package com.solrafen.snappii.ui;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.transferobjects.UserData;
import com.solrafen.snappii.utils.LoginUtils;

/**
 * Takes the processor's answer to a login or sign-up: the user it sends becomes the app's
 * logged-in user and the listener is told.
 */
public class BasicLoginResponseHandler {

    /** Told of the logged-in user, or of a failed login. */
    public interface LoginResponseListener {
        void onLogin(UserLoginInfo userLoginInfo);

        void onError();
    }

    protected final LoginResponseListener listener;

    public BasicLoginResponseHandler(LoginResponseListener listener) {
        this.listener = listener;
    }

    public void parseResponse(UserData user) {
        // A user that from() cannot turn into login info counts as a failure and goes through
        // onError, so subclasses show it too.
        UserLoginInfo userInfo = UserLoginInfo.from(user);
        if (userInfo == null) {
            onError(new IllegalStateException("The processor sent no user"));
            return;
        }
        // The user is logged in before the listener hears, so the listener already sees the new
        // user.
        LoginUtils.loginUser(userInfo);
        listener.onLogin(userInfo);
    }

    /**
     * The throwable is ignored here. Subclasses must call super so the listener is still told.
     */
    public void onError(Throwable e) {
        listener.onError();
    }
}
