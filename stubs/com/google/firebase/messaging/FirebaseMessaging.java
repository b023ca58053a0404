// Stand-in for Firebase Cloud Messaging, an outside service: keeps the auto-init setting in
// memory and sends nothing.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    /** The scope of messaging tokens. */
    public static final String INSTANCE_ID_SCOPE = "FCM";

    private static FirebaseMessaging instance;

    private volatile boolean autoInitEnabled = true;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
