package com.solrafen.snappii.ui.view;

/**
 * A view that may handle the Back button itself.
 */
public interface BackButtonListener {

    /** True when the press was handled here. */
    boolean onBackButtonPressed();
}
