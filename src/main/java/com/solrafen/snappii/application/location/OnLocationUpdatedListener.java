package com.solrafen.snappii.application.location;

import android.location.Location;

/**
 * Receives the fixes of a location stream.
 */
public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);

    /**
     * When fed by LocationSubscriber, no fix follows this call.
     */
    void onError(Throwable e);
}
