package com.solrafen.snappii.interfaces;

/**
 * Told when the hosting activity pauses or resumes.
 */
public interface ActivityLifecycleListener {
    /**
     * Work stopped in onPause is expected to start again in onResume.
     */
    void onPause();

    void onResume();
}
