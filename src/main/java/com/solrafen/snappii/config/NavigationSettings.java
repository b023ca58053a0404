package com.solrafen.snappii.config;

/**
 * How the app moves between its tabs.
 */
public class NavigationSettings {

    /**
     * When nothing sets it, it stays 0, which means bottom tabs.
     */
    private int navigationType;

    /** 0 for bottom tabs, otherwise a side menu. */
    public int getNavigationType() {
        return navigationType;
    }
}
