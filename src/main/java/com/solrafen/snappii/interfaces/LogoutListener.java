package com.solrafen.snappii.interfaces;

/**
 * Told when the user has logged out.
 */
public interface LogoutListener {
    /**
     * Takes no arguments, because no user is logged in anymore.
     */
    void onLogout();
}
