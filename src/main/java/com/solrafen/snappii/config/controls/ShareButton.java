package com.solrafen.snappii.config.controls;

/**
 * A button that shares the form.
 */
public class ShareButton extends SnappiiButton {

    /**
     * False unless the config sets it.
     */
    private boolean sharePredefinedOnly;

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }
}
