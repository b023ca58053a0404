package com.solrafen.snappii.values;

/**
 * An offer (deal) of the app as the API processor sends it: its text, picture and link, and
 * whether the logged-in user has not read it yet.
 */
public class SDealValue extends SValue {

    private int id;
    private String notificationText;
    private String notificationImage;
    private String notificationURL;
    private boolean unread;

    public int getId() {
        return id;
    }

    public boolean isUnread() {
        return unread;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public String getNotificationURL() {
        return notificationURL;
    }
}
