package com.solrafen.snappii.interfaces;

/**
 * A view that reloads its content on demand.
 */
public interface Refreshable {
    /**
     * Each call reloads the content, and it may be called any number of times.
     */
    void refresh();
}
