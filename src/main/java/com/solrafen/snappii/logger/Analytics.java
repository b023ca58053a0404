package com.solrafen.snappii.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The analytics back ends that the app's events go to.
 */
public final class Analytics {

    /**
     * Copy-on-write, so an add from one thread does not disturb another thread that is iterating.
     */
    private static final List<EventLogger> eventLoggers = new CopyOnWriteArrayList<>();

    private Analytics() {
    }

    public static void addEventLogger(EventLogger logger) {
        eventLoggers.add(logger);
    }
}
