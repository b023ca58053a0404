/*
 * Adapts Firebase Analytics to the EventLogger interface, passing each event name and parameter
 * bundle straight to it.
 */
package com.solrafen.snappii.logger;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's events to Firebase Analytics.
 */
public class FirebaseKitEventLogger implements EventLogger {

    private final FirebaseAnalytics analytics;

    /**
     * Private, so instances come only from create(), which hands them out typed as EventLogger.
     */
    private FirebaseKitEventLogger(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public static EventLogger create(FirebaseAnalytics analytics) {
        return new FirebaseKitEventLogger(analytics);
    }

    @Override
    public void logEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }
}
