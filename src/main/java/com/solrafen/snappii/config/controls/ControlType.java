package com.solrafen.snappii.config.controls;

/**
 * How a control is shown.
 */
public enum ControlType {
    /** In the flow of its page. */
    NORMAL,
    /** Not shown; it only holds a value. */
    INVISIBLE,
    /** In a frame of its own size on its page. */
    FRAME,
    /** Filling the screen. */
    FULL_SCREEN
}
