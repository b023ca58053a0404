package com.solrafen.snappii.network.transferobjects;

/**
 * A user as the API processor sends it (after login, sign-up or OAuth start).
 */
public class UserData {
    private int id;
    /**
     * Kept as plain text; any value other than the two is passed through.
     */
    private String userType;

    public int getId() {
        return id;
    }

    /** "registered" or "anonymous". */
    public String getUserType() {
        return userType;
    }
}
