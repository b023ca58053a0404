package com.solrafen.snappii.config;

import com.solrafen.snappii.network.transferobjects.UserData;

import java.io.Serializable;

/**
 * The logged-in user; EMPTY_USER, with id -1, stands for nobody logged in and is compared by
 * reference.
 */
public class UserLoginInfo implements Serializable {

    /**
     * The id is -1 and the type is null. Because equals compares ids only, any other user built
     * with id -1 equals this one.
     */
    public static final UserLoginInfo EMPTY_USER = new UserLoginInfo(-1);

    private final int id;
    private final String userType;

    public UserLoginInfo(int id) {
        this(id, null);
    }

    public UserLoginInfo(int id, String userType) {
        this.id = id;
        this.userType = userType;
    }

    /** The user the API processor sent, or null when it sent none. */
    public static UserLoginInfo from(UserData user) {
        // A null user maps to null, not to EMPTY_USER, so callers must handle both.
        return user == null ? null : new UserLoginInfo(user.getId(), user.getUserType());
    }

    public int getID() {
        return id;
    }

    /** The id as the object that data-source items compare (by its text) with their owner id. */
    public Object getId() {
        // The int is boxed to an Integer.
        return id;
    }

    /** "registered" or "anonymous"; null for EMPTY_USER. */
    public String getUserType() {
        return userType;
    }

    public boolean isAnonymous() {
        // A null user type, as in EMPTY_USER, counts as not anonymous.
        return "anonymous".equals(userType);
    }

    /** The same user: equal ids. */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserLoginInfo && ((UserLoginInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Only the id is used, which agrees with equals; the user type plays no part in either.
        return id;
    }
}
