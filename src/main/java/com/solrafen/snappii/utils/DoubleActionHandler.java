package com.solrafen.snappii.utils;

import android.os.SystemClock;

/**
 * Confirms an action by a second call within a time window ("Press BACK again to exit").
 */
public class DoubleActionHandler {

    private final long windowMs;
    /**
     * -1 means no first call is pending; elapsedRealtime is never negative.
     */
    private long firstCallTime = -1;

    public DoubleActionHandler(long windowMs) {
        this.windowMs = windowMs;
    }

    /** True on a call that comes within the window after the previous one; that ends the pair. */
    public boolean execute() {
        // elapsedRealtime keeps counting in deep sleep and isn't moved by clock changes.
        long now = SystemClock.elapsedRealtime();
        // With a 2000 ms window, calls at 1000 and 2800 give false then true; a call at 3000 is
        // then a new first call.
        if (firstCallTime >= 0 && now - firstCallTime <= windowMs) {
            firstCallTime = -1;
            return true;
        }
        firstCallTime = now;
        return false;
    }

    /** Forgets a pending first call. */
    public void cancel() {
        firstCallTime = -1;
    }
}
