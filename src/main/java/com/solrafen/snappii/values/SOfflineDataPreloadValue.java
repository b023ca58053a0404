package com.solrafen.snappii.values;

/**
 * The state of the offline-data switch: on or off, and whether a preload is running.
 */
public class SOfflineDataPreloadValue extends SValue {

    private boolean checked;
    private boolean loadingInProgress;

    public SOfflineDataPreloadValue(String controlId) {
        super(controlId);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    public void setLoadingInProgress(boolean loadingInProgress) {
        this.loadingInProgress = loadingInProgress;
    }
}
