package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.application.AppInfo;

import java.util.List;

/**
 * What the API processor holds of an app: the branches it has a definition for (2 published,
 * 0 saved), the version of the definition served for the asked branch, and the app version on the
 * store when the owner gave one.
 */
public class AppVersionInfo implements AppInfo {
    private long appDbId;
    private int branch;
    /**
     * Branch numbers that have a definition, 2 for published and 0 for saved; both may be present.
     */
    private List<Integer> branches;
    private long version;
    /**
     * Null or empty when the owner gave no store version.
     */
    private String storeVersion;

    public long getAppDbId() {
        return appDbId;
    }

    public int getBranch() {
        return branch;
    }

    public List<Integer> getBranches() {
        return branches;
    }

    public long getVersion() {
        return version;
    }

    public String getStoreVersion() {
        return storeVersion;
    }
}
