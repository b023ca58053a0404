package com.solrafen.snappii.ui.view;

/**
 * A view that takes the result of an activity it (or its button action) started.
 */
public interface WaitActivityResult {

    /** True when the result was this view's and is consumed. */
    boolean onActivityResult(SBundle bundle);
}
