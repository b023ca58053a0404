package com.solrafen.snappii.application.location;

/**
 * Gives the location strategy of the loaded app.
 */
public interface LocationProvider {
    LocationStrategy getStrategy();
}
