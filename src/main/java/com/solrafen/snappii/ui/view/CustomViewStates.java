package com.solrafen.snappii.ui.view;

import com.snappii.construction_photos_app.R;

/**
 * Drawable states of the app's own views.
 */
public class CustomViewStates {

    /** A required input that has no valid value yet. */
    public static final int[] REQUIRED_STATE_SET = {R.attr.state_required};

    /**
     * Holds constants only, so it is never instantiated.
     */
    private CustomViewStates() {
    }
}
