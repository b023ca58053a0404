/*
 * Holds the parameters for requesting location fixes as five final fields, each set once by the
 * constructor and read through a getter. A settings object never changes after it is built, so one
 * instance such as DEFAULT can be shared.
 */
package com.solrafen.snappii.application.location;

import com.google.android.gms.location.LocationRequest;

/**
 * How fixes are asked for: accuracy, update intervals in ms, and how often a silent stream is
 * resubscribed.
 */
public class LocationProviderSettings {

    /**
     * The arguments are positional, in constructor order: PRIORITY_HIGH_ACCURACY as the accuracy,
     * a 10000 ms (10 s) update interval, a 5000 ms (5 s) fastest interval, a 60000 ms (60 s) max
     * interval and a retry count of 3.
     */
    public static final LocationProviderSettings DEFAULT = new LocationProviderSettings(
            LocationRequest.PRIORITY_HIGH_ACCURACY, 10000, 5000, 60000, 3);

    private final int requestAccuracy;
    private final long requestUpdateInterval;
    private final long requestFastestUpdateInterval;
    private final long requestMaxUpdateInterval;
    private final long requestRetryCount;

    /**
     * Each value is stored as given, with no range or order checks, so a fastest interval larger
     * than the update interval is accepted unchanged.
     */
    public LocationProviderSettings(int requestAccuracy, long requestUpdateInterval, long requestFastestUpdateInterval,
                                    long requestMaxUpdateInterval, long requestRetryCount) {
        this.requestAccuracy = requestAccuracy;
        this.requestUpdateInterval = requestUpdateInterval;
        this.requestFastestUpdateInterval = requestFastestUpdateInterval;
        this.requestMaxUpdateInterval = requestMaxUpdateInterval;
        this.requestRetryCount = requestRetryCount;
    }

    public int getRequestAccuracy() {
        return requestAccuracy;
    }

    public long getRequestUpdateInterval() {
        return requestUpdateInterval;
    }

    public long getRequestFastestUpdateInterval() {
        return requestFastestUpdateInterval;
    }

    public long getRequestMaxUpdateInterval() {
        return requestMaxUpdateInterval;
    }

    public long getRequestRetryCount() {
        return requestRetryCount;
    }
}
