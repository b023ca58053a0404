package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Told when a user has logged in.
 */
public interface LoginListener {
    /**
     * user describes the login that has just succeeded.
     */
    void onLogin(UserLoginInfo user);
}
