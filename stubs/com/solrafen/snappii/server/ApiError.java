/*
 * Part of the replacement of the app's API server (the "processor"), which can't be had here:
 * an error answer, sent as {"error": {"code": code, "message": message}} with the HTTP status.
 */
package com.solrafen.snappii.server;

final class ApiError extends Exception {

    /** The server's own codes; 21, 22 and 40 are the app's SnappiiApiErrorCode codes. */
    static final int WRONG_CREDENTIALS = 1;
    static final int USER_EXISTS = 2;
    static final int BAD_REQUEST = 3;
    static final int NOT_FOUND = 4;
    static final int USER_ID_DISABLED = 21;
    static final int APP_IS_DISABLED = 22;
    static final int TRIAL_IS_EXPIRED = 40;

    final int status;
    final int code;

    ApiError(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
