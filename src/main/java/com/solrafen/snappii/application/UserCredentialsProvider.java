package com.solrafen.snappii.application;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Keeps the logged-in user of the loaded app.
 */
public interface UserCredentialsProvider {
    /** Null when no user is stored. */
    UserLoginInfo getUserInfo();

    /**
     * Replaces any stored user.
     */
    void storeUserInfo(UserLoginInfo userInfo);

    /**
     * After this, getUserInfo gives null.
     */
    void clear();
}
