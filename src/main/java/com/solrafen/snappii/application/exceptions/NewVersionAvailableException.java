package com.solrafen.snappii.application.exceptions;

/**
 * A newer version of the app is on the store.
 */
public class NewVersionAvailableException extends Exception {

    /**
     * LiveAppLoader's message asks the user to update.
     */
    public NewVersionAvailableException(String message) {
        super(message);
    }
}
