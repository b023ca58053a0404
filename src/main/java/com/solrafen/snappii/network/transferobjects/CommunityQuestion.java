package com.solrafen.snappii.network.transferobjects;

/**
 * A question of the app's community; the date comes as "M/d/yyyy h:m:s a" in GMT.
 */
public class CommunityQuestion {
    private int id;
    private CommunityUser user;
    private String text;
    private String date;
    private int responseTotal;

    public int getId() {
        return id;
    }

    public CommunityUser getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    /**
     * Overwrites the raw GMT text; after this, getDate returns whatever was set, not the
     * processor's format.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public int getResponseTotal() {
        return responseTotal;
    }
}
