package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

/**
 * Where the device is: the last fix, its address and the distance units to show.
 */
public interface LocationStrategy {
    /** Never null; a latitude of 0 means no fix yet. */
    Location getLocation();

    Address getAddress();

    /** "Kilometers" for metric units. */
    String getDistanceUnits();
}
