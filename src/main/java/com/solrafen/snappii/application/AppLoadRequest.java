/*
 * Describes which app to load and which branch to load, together with flags for branch choice,
 * update checks and update state. The whole object is serialized into one Intent extra, which lets
 * it travel to the splash screen and be read back there.
 */
package com.solrafen.snappii.application;

import android.content.Intent;

import java.io.Serializable;

/**
 * What to load: the app id and its branch (0 saved, 2 published), carried in an Intent.
 */
public class AppLoadRequest implements Serializable {

    /**
     * updateState starts as UPDATE_STATE_NORMAL and is changed only through setUpdateState.
     */
    public static final int UPDATE_STATE_NORMAL = 0;
    public static final int UPDATE_STATE_UPDATE = 1;

    private static final String EXTRA_REQUEST = "app_load_request";

    private final long appId;
    /**
     * branch is the only identifying field that can change after construction; appId is fixed.
     */
    private int branch;
    private boolean branchSelected;
    private boolean notCheckUpdate;
    private int updateState = UPDATE_STATE_NORMAL;

    public AppLoadRequest(long appId, int branch) {
        this.appId = appId;
        this.branch = branch;
    }

    /**
     * Returns false for a null intent, so callers can test before calling extractResult.
     */
    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_REQUEST);
    }

    /**
     * Gives null when the extra is missing; the cast fails if another type was stored under the
     * key.
     */
    public static AppLoadRequest extractResult(Intent intent) {
        return (AppLoadRequest) intent.getSerializableExtra(EXTRA_REQUEST);
    }

    /**
     * Returns the same intent so the call can be chained, as LiveAppRestarter does.
     */
    public Intent putTo(Intent intent) {
        return intent.putExtra(EXTRA_REQUEST, this);
    }

    public long getAppId() {
        return appId;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public boolean isBranchSelected() {
        return branchSelected;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    public boolean isNotCheckUpdate() {
        return notCheckUpdate;
    }

    public void setNotCheckUpdate(boolean notCheckUpdate) {
        this.notCheckUpdate = notCheckUpdate;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }
}
