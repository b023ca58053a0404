package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.listeners.UserInputListener;

/**
 * A control view the user can change; it tells when they did.
 */
public interface SCanBeChanged {

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    void setUserInputListener(UserInputListener listener);
}
