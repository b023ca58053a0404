package com.solrafen.snappii.network.exceptions;

/**
 * A data-source error whose internal code says the data source's access token has expired
 * (internal code -2); the user has to authorize the data source again.
 */
public class AuthenticationTokenExpiredException extends SnappiiApiException {

    private final int internalCode;

    public AuthenticationTokenExpiredException(String message, int httpStatus, int internalCode) {
        // The API code is fixed to DATA_SOURCE_ERROR, so the finer reason lives only in
        // internalCode.
        super(message, httpStatus, SnappiiApiErrorCode.DATA_SOURCE_ERROR.apiCode);
        this.internalCode = internalCode;
    }

    public int getInternalCode() {
        return internalCode;
    }
}
