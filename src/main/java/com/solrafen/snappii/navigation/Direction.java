package com.solrafen.snappii.navigation;

/** Which way a form change goes. */
public enum Direction {
    /**
     * FORWARD opens a form, and BACKWARD returns to one below it.
     */
    FORWARD,
    BACKWARD
}
