package com.solrafen.snappii.config.controls;

/**
 * The banner ad of a form.
 */
public class AdSettings {

    /**
     * This is false when the config omits it, so there is no fixed banner by default.
     */
    private boolean showFixedBannerAd;
    private String fixedPosition;
    private String adUnitId;

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    /** "bottom" or "top". */
    public String getFixedPosition() {
        return fixedPosition;
    }

    public String getAdUnitId() {
        return adUnitId;
    }
}
