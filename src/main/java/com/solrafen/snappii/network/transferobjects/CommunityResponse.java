package com.solrafen.snappii.network.transferobjects;

/**
 * A response to a community question; the date comes as "M/d/yyyy h:m:s a" in GMT.
 */
public class CommunityResponse {
    private CommunityUser user;
    private String text;
    /**
     * Raw GMT text; unlike CommunityQuestion there is no setter to replace it.
     */
    private String date;

    public CommunityUser getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
