package com.solrafen.snappii.application.exceptions;

/**
 * A customizable app could not be loaded; its stored credentials are cleared.
 */
public class CustomizableAppException extends Exception {

    /**
     * CustomizableAppLoader passes only the message of the failure it wraps, not its cause.
     */
    public CustomizableAppException(String message) {
        super(message);
    }
}
