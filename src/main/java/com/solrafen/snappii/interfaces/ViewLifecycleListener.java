package com.solrafen.snappii.interfaces;

/**
 * Told when the hosting view is destroyed.
 */
public interface ViewLifecycleListener {
    /**
     * The view is not used again after this call, so references to it can be released here.
     */
    void onDestroyView();
}
