package com.solrafen.snappii.ui.view;

/**
 * A control view whose value can be emptied.
 */
public interface SCanBeCleared {

    /**
     * Leaves the view with an empty value for its control.
     */
    void clear();
}
