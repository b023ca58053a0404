package com.solrafen.snappii.gcm;

/**
 * The notification channels of the app; the value is the channel id.
 */
public enum NotificationChannelType {
    /**
     * The strings are the channel ids the system stores; changing one makes a new channel and
     * leaves the old channel's user settings behind.
     */
    OFFLINE_SUBMIT("offline_submit"),
    SERVICE("service"),
    PUSH("push"),
    REPORTS("reports"),
    REMINDER("reminder"),
    DEFAULT("default");

    private final String value;

    NotificationChannelType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
