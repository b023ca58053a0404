package com.solrafen.snappii.logger;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Sends Timber's log lines to Crashlytics, and the throwables of warnings and errors as non-fatal
 * reports.
 */
public class CrashlyticsReportingTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Every line of every priority goes into the log that Crashlytics attaches to its reports.
        crashlytics.log(tag != null ? tag + ": " + message : message);
        // Throwables logged below WARN stay in the log text only and get no report of their own.
        if (t != null && priority >= Log.WARN) {
            crashlytics.recordException(t);
        }
    }
}
