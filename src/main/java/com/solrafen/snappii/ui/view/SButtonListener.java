package com.solrafen.snappii.ui.view;

/**
 * Told when a control view is tapped and its configured action should run.
 */
public interface SButtonListener {

    /** True when an action ran. */
    boolean onSButtonClick(SView view);
}
