package com.solrafen.snappii.application;

import com.solrafen.snappii.preferences.AppPrefs;

/**
 * Gives the preferences of the loaded app.
 */
public interface AppPrefsProvider {
    /**
     * AbstractAppModule's provider returns the same AppPrefs on every call.
     */
    AppPrefs getAppPrefs();
}
