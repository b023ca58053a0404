package com.solrafen.snappii.iap;

/**
 * When the app shows full-screen ads: on tab changes, on detail views, and after how many
 * counted steps.
 */
public class InterstitialAdSettings {

    private boolean showAdsOnTabs;
    private boolean showAdsOnDetailViews;
    private int randomBound;
    private String adUnitId;

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    /** An ad shows once the counter reaches this; 0 or less shows none. */
    public int getRandomBound() {
        return randomBound;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
