package com.solrafen.snappii.ui.view;

/**
 * A control view whose taps run a configured action.
 */
public interface SClickable {

    /**
     * Holds one listener per view; a later call replaces the earlier one.
     */
    void setSButtonClickListener(SButtonListener listener);
}
