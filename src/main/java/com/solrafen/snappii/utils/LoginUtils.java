package com.solrafen.snappii.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Patterns;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LogoutListener;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.responses.UserLoginResponse;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The app user's login state: credential checks before a login or sign-up, storing the
 * logged-in user and logging out.
 */
public class LoginUtils {

    /**
     * At most one form waits at a time: a later waitForLogin replaces the earlier form. Null while
     * none waits.
     */
    private static String formWaitingForLogin;

    private LoginUtils() {
    }

    /** The app has members (a member type is set), so a visitor may sign up. */
    public static boolean isSignUpEnabled() {
        Config config = SnappiiApplication.getConfig();
        return config != null && StringUtils.isNotBlank(config.getMemberType());
    }

    /** The first fault of the typed login, as the app's text; "" when there is none. */
    public static String validateUserCredentials(String email, String password) {
        if (StringUtils.isBlank(email)) {
            return Utils.getLocalString("emptyEmailError", "Please enter your e-mail address");
        }
        // The address is matched trimmed, so spaces around it pass. The password is only checked
        // for being empty, so a password of spaces passes.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return Utils.getLocalString("invalidEmailError", "Please enter a valid e-mail address");
        }
        if (StringUtils.isEmpty(password)) {
            return Utils.getLocalString("emptyPasswordError", "Please enter your password");
        }
        return "";
    }

    /** As {@link #validateUserCredentials(String, String)}, with the user name of a sign-up. */
    public static String validateUserCredentials(String email, String userName, String password) {
        // The user name is checked first, so its message comes before any e-mail or password
        // message.
        if (StringUtils.isBlank(userName)) {
            return Utils.getLocalString("emptyUserNameError", "Please enter your name");
        }
        return validateUserCredentials(email, password);
    }

    /** The login command: the custom user login when an operation and a consumer are given, else the app's user login. */
    public static BaseApiRequest<UserLoginResponse> loginCommand(String email, String password, String operationName, String consumerId) {
        Config config = SnappiiApplication.getConfig();
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        // The custom login command needs the app database id, and appDbId.toString() throws if
        // it is null.
        if (operationName != null && consumerId != null) {
            return new CustomUserLoginCommand.Builder(processorUrl)
                    .setLogin(email).setPassword(password).setAppState(config.getAppState())
                    .setAppDbId(config.getAppDbId().toString())
                    .setConsumerId(consumerId).setOperation(operationName)
                    .setDeviceId(Utils.getDeviceId())
                    .build();
        }
        // This login sends the app id; only the custom login sends the app database id and the
        // consumer.
        return new UserLoginCommand.Builder(processorUrl)
                .setAppId(config.getAppId()).setAppState(config.getAppState()).setDeviceId(Utils.getDeviceId())
                .setEmail(email).setPassword(password)
                .build();
    }

    /** Stores the user as the app's logged-in user; a change of user is posted (sticky). */
    public static void loginUser(UserLoginInfo userInfo) {
        changeUser(userInfo);
    }

    /** Forgets the stored user: the app's user is EMPTY_USER again. */
    public static void logout() {
        changeUser(UserLoginInfo.EMPTY_USER);
    }

    /** The form (by control id) whose submit waits for a login; see {@link #endLoginWait(String)}. */
    public static void waitForLogin(String formId) {
        formWaitingForLogin = formId;
    }

    /**
     * Ends the wait of the form, when it is the one waiting; true when a user is logged in by now,
     * so the form, opening again (as after the app's reload), submits.
     */
    public static boolean endLoginWait(String formId) {
        // formId must not be null. A null formWaitingForLogin never matches, so with no waiting
        // form this returns false.
        if (!formId.equals(formWaitingForLogin)) {
            return false;
        }
        // The wait ends even when nobody logged in, so a second call for the same form returns
        // false.
        formWaitingForLogin = null;
        return !SnappiiApplication.getInstance().getUserInfo().equals(UserLoginInfo.EMPTY_USER);
    }

    /** Asks the user to confirm; on yes logs out and tells the listener. */
    public static void logoutConfirmation(Activity activity, final LogoutListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(Utils.getLocalString("logoutConfirmation", "Do you want to log out?"))
                .setPositiveButton(Utils.getLocalString("logoutButton", "Logout"), (dialog, which) -> {
                    logout();
                    if (listener != null) {
                        listener.onLogout();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private static void changeUser(UserLoginInfo userInfo) {
        SnappiiApplication app = SnappiiApplication.getInstance();
        // Compared before the store, so logging in the same user again posts nothing.
        boolean changed = !app.getUserInfo().equals(userInfo);
        // On logout with an app module, only the credentials provider is cleared and setUserInfo
        // is not called here. Without an app module, EMPTY_USER is stored directly.
        if (userInfo == UserLoginInfo.EMPTY_USER && app.getAppModule() != null) {
            app.getAppModule().getUserCredentialsProvider().clear();
        } else {
            app.setUserInfo(userInfo);
        }
        if (changed) {
            // Sticky, so a subscriber that registers after the change still gets the latest user.
            EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(userInfo));
        }
    }
}
