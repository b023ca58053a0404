package com.solrafen.snappii.network.exceptions;

/**
 * An error answer of the API processor: its message, the HTTP status and the API code.
 */
public class SnappiiApiException extends SnappiiClientException {

    private final int httpStatus;
    private final SnappiiApiErrorCode errorCode;

    public SnappiiApiException(String message, int httpStatus, int apiCode) {
        super(message);
        this.httpStatus = httpStatus;
        // Unknown codes are mapped to UNKNOWN, and the raw API code is not kept.
        this.errorCode = SnappiiApiErrorCode.fromApiCode(apiCode);
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /** Never null: codes the app does not know give UNKNOWN. */
    public SnappiiApiErrorCode getSnappiiApiErrorCode() {
        return errorCode;
    }
}
