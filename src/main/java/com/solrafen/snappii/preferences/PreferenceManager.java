/*
 * Opens the app's private preference files by name through the application context, so callers
 * need no context of their own; only static use is possible.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;

/**
 * The app's named preference files.
 */
public final class PreferenceManager {

    private PreferenceManager() {
    }

    /**
     * Each call asks the application context anew, so it works only after the application has set
     * that context up.
     */
    public static SharedPreferences getSharedPreferences(String name) {
        return SnappiiApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
