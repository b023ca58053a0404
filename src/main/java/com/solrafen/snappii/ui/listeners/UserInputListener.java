package com.solrafen.snappii.ui.listeners;

/**
 * Told when the user changed a value (as opposed to code setting it).
 */
public interface UserInputListener {

    void onUserInput();
}
