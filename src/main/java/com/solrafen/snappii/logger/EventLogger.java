package com.solrafen.snappii.logger;

import android.os.Bundle;

/**
 * One analytics back end that takes the app's events.
 */
public interface EventLogger {
    /**
     * One call per event. Each back end decides how name and params are sent on.
     */
    void logEvent(String name, Bundle params);
}
