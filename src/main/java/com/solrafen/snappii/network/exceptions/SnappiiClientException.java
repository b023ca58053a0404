package com.solrafen.snappii.network.exceptions;

/**
 * A request to the API processor failed: no answer, an unreadable answer, or (as
 * SnappiiApiException) an error answer.
 */
public class SnappiiClientException extends Exception {

    public SnappiiClientException(String message) {
        super(message);
    }

    /**
     * Keeps the failure behind this one, such as a lost connection or an unreadable answer, as the
     * cause.
     */
    public SnappiiClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
