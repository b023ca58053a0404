package com.solrafen.snappii.submit;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.SnappiiApiClient;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.commands.UserAddCommand;
import com.solrafen.snappii.network.responses.UserLoginResponse;
import com.solrafen.snappii.ui.BasicLoginResponseHandler;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Submits a login or sign-up form of the definition (action submitLogin or submitSignUp) with the
 * values of its e-mail and password fields (and, to sign up, its first plain text field as the
 * name): as the login command of LoginFragment (the custom user login when the action names an
 * operation and a consumer) or the sign-up command of SignupFragment. The user the processor answers
 * is logged in (LoginUtils.loginUser); a refusal is shown as the processor's message. Nothing of it
 * is stored or queued as a submission.
 */
final class AccountFormSubmitter {

    /**
     * Only these two action types make a form an account form; any other type is submitted as a
     * form.
     */
    private static final String LOGIN = "submitLogin";
    private static final String SIGN_UP = "submitSignUp";

    private AccountFormSubmitter() {
    }

    /** The form's login or sign-up action, or null. */
    static FormAction accountAction(List<FormAction> actions) {
        // The first matching action wins. A form listing both actions acts as whichever comes
        // first.
        for (FormAction action : actions) {
            if (LOGIN.equals(action.getActionType()) || SIGN_UP.equals(action.getActionType())) {
                return action;
            }
        }
        return null;
    }

    static Disposable submit(Context context, UniversalForm form, SFormValue value, FormAction action,
                             Submitter.SubmissionListener listener) {
        // Read once and used twice: as the login name the handler logs, and as the address sent in
        // the command.
        String email = text(form, value, DataType.EMAIL);
        LoginResponseHandler handler = new LoginResponseHandler(context, email, new BasicLoginResponseHandler.LoginResponseListener() {
            @Override
            public void onLogin(UserLoginInfo userLoginInfo) {
                listener.onSubmissionFinished();
            }

            @Override
            public void onError() {
                // The processor's message has already been shown by the handler; the listener only
                // learns which form failed.
                listener.onSubmissionError(new IllegalStateException("Not logged in by " + form.getControlId()));
            }
        });
        // Started always comes before finished or error, even though the request has not run yet.
        listener.onSubmissionStarted();
        // The request runs on an io thread. The answer is handled on the main thread because the
        // handler logs in and may show a toast. A failed request goes to handler.onError, which
        // shows the message and then tells the listener.
        return SnappiiApiClient.getInstance().execute(command(form, value, action, email))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> handler.parseResponse(response.getData()), handler::onError);
    }

    private static BaseApiRequest<UserLoginResponse> command(UniversalForm form, SFormValue value, FormAction action, String email) {
        Config config = SnappiiApplication.getConfig();
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        String password = text(form, value, DataType.PASSWORD);
        // Only submitSignUp reaches this branch. Sign-up sends the first plain TEXT field as the
        // user name, or "" if the form has none.
        if (SIGN_UP.equals(action.getActionType())) {
            return new UserAddCommand.Builder(processorUrl)
                    .setAppId(config.getAppId()).setDeviceId(Utils.getDeviceId()).setAppState(config.getAppState())
                    .setEmail(email).setPassword(password).setUserName(text(form, value, DataType.TEXT))
                    .setLocation(SnappiiApplication.getInstance().getLocation())
                    .build();
        }
        return LoginUtils.loginCommand(email, password, action.getOperationName(), action.getConsumerId());
    }

    /** The text of the form's first text field of the data type; "" when it holds none. */
    private static String text(UniversalForm form, SFormValue value, DataType dataType) {
        // LinkedHashMap keeps the order collectControls adds in, so "first" means first in that
        // order.
        Map<String, Control> controls = new LinkedHashMap<>();
        form.collectControls(controls);
        for (Control control : controls.values()) {
            if (control instanceof TextInput && ((TextInput) control).getDataType() == dataType) {
                SValue field = value.getValueByControlId(control.getControlId(), true);
                // Never null: a missing, empty or textless value gives "", so the commands always
                // receive a string.
                return field == null || field.isEmpty() || field.getTextValue() == null ? "" : field.getTextValue();
            }
        }
        return "";
    }
}
