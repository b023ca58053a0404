package com.solrafen.snappii.config.controls;

/**
 * How a geotracking map follows its devices.
 */
public class TrackingSettings {

    private int refreshRate = 60;
    private boolean enableRoutes;
    private boolean differentColors;

    /** Seconds between updates. */
    public int getRefreshRate() {
        return refreshRate;
    }

    public boolean isEnableRoutes() {
        return enableRoutes;
    }

    public boolean isDifferentColors() {
        return differentColors;
    }
}
