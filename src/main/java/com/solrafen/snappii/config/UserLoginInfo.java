package com.solrafen.snappii.config;

import java.io.Serializable;

/**
 * The logged-in user; EMPTY_USER, with id -1, stands for nobody logged in and is compared by
 * reference.
 */
public class UserLoginInfo implements Serializable {

    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo(-1);

    private final int id;

    public UserLoginInfo(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
