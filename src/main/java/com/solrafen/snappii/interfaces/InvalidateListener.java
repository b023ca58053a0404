package com.solrafen.snappii.interfaces;

/**
 * Told when data shown by a child became stale.
 */
public interface InvalidateListener {
    /**
     * element is the stale item itself. Its type depends on the caller.
     */
    void invalidated(Object element);
}
