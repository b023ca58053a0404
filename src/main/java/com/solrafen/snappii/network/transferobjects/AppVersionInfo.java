package com.solrafen.snappii.network.transferobjects;

import java.util.List;

/**
 * What the API processor holds of an app: the branches it has a definition for (2 published,
 * 0 saved) and the version of the definition served for the asked branch.
 */
public class AppVersionInfo {
    private long appDbId;
    private int branch;
    private List<Integer> branches;
    private long version;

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
}
