package com.solrafen.snappii.application;

import java.util.List;

/**
 * What the server holds of an app: its branches, the version of the loaded definition and the app
 * version on the store.
 */
public interface AppInfo {
    /**
     * Branch numbers on the server; LiveAppLoader asks the user to choose when 0 and 2 are both
     * present.
     */
    List<Integer> getBranches();

    long getVersion();

    /** Null when the owner gave none. */
    String getStoreVersion();
}
