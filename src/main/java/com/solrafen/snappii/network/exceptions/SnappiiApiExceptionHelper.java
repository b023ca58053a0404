/*
 * Turns an API error response body into an exception and maps known error codes to user-facing
 * text. fromResponse parses the JSON envelope with Gson. It picks a more specific exception type
 * when a nested internal code calls for one, and otherwise wraps the top-level code.
 * getLocalizedMessageError and the two predicates read that code back out of the exceptions.
 */
package com.solrafen.snappii.network.exceptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;
import com.solrafen.snappii.utils.Utils;

public class SnappiiApiExceptionHelper {
    public static SnappiiApiException fromResponse(String response, int status) {
        // Nulls are serialized and primitive booleans go through BooleanAdapter; a new parser is
        // built on every call.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(boolean.class, new BooleanAdapter())
                .create();
        // Expects an object with an error member holding code, message and an optional
        // internalErrorInfo with its own code.
        ApiErrorContainer apiFrame = gson.fromJson(response, ApiErrorContainer.class);
        ApiError error = apiFrame.error;
        int code = error.code;
        String message = error.message;
        InternalErrorInfo internalInfo = error.internalErrorInfo;

        SnappiiApiException exception = null;

        // Only a data-source error whose internal code is -2 becomes
        // AuthenticationTokenExpiredException, and that subclass receives the internal code, not
        // the top-level one.
        if (code == SnappiiApiErrorCode.DATA_SOURCE_ERROR.apiCode) {
            if (internalInfo != null) {
                if (internalInfo.code == -2) {
                    exception = new AuthenticationTokenExpiredException(message, status, internalInfo.code);
                }
            }
        }

        // Every other case falls through to the generic exception carrying the top-level code,
        // including a data-source error with no internal info.
        if (exception == null) {
            exception = new SnappiiApiException(message, status, code);
        }
        return exception;
    }

    public static String getLocalizedMessageError(SnappiiApiException exception) {
        String message;

        message = exception.getMessage();

        //Check for anonymous user
        boolean anonymousUser = "anonymous".equals(SnappiiApplication.getInstance().getUserInfo().getUserType());

        // Codes not listed here return the exception's raw message unchanged.
        switch (exception.getSnappiiApiErrorCode()) {
            case USER_ID_DISABLED:
                message = Utils.getLocalString("CommandExceptionCode21", message);
                break;
            case APP_IS_DISABLED:
                message = Utils.getLocalString("CommandExceptionCode22", message);
                break;
            case PDF_PASSWORD_PROTECTED:
                message = Utils.getLocalString("CommandExceptionCode31", message);
                break;
            case FORM_IS_NOT_FOUND:
                message = Utils.getLocalString("CommandExceptionCode36", message);
                break;
            case TRIAL_IS_EXPIRED:
                message = Utils.getLocalString("CommandExceptionCode40", message);
                // For anonymous users, a fixed resource string replaces the localized lookup made
                // just above.
                if (anonymousUser){
                    message = SnappiiApplication.getContext().getString(R.string.anonimousSubscriptionError);
                }
                break;
        }

        return message;
    }

    public static boolean isUserDisabledException(Throwable exception) {
        return (exception instanceof SnappiiApiException) && (SnappiiApiErrorCode.USER_ID_DISABLED.equals(((SnappiiApiException) exception).getSnappiiApiErrorCode()));
    }

    public static boolean isAppDisabledException(Throwable exception) {
        return (exception instanceof SnappiiApiException) && (SnappiiApiErrorCode.APP_IS_DISABLED.equals(((SnappiiApiException) exception).getSnappiiApiErrorCode()));
    }

    /**
     * Gson fills these fields by name, so the field names must match the JSON keys.
     */
    private static class ApiErrorContainer {
        ApiError error;
    }

    private static class ApiError {
        int code;
        String message;
        InternalErrorInfo internalErrorInfo;
    }

    private static class InternalErrorInfo {
        int code;
    }
}
