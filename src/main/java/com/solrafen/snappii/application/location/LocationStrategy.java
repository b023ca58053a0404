package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import io.reactivex.Single;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Where the device is: the last fix, its address and the distance units to show.
 */
public interface LocationStrategy {
    /** Never null; a latitude of 0 means no fix yet. */
    Location getLocation();

    Address getAddress();

    /** "Kilometers" for metric units, else "Miles". */
    String getDistanceUnits();

    /** Asks for the location permissions and settings; true when location can be had. */
    Single<Boolean> checkLocation(RxPermissionDispatcherActivity activity);

    /**
     * Fixes keep coming until unsubscribeToUpdates is called.
     */
    void subscribeToUpdates();

    /**
     * Stops the stream that subscribeToUpdates started.
     */
    void unsubscribeToUpdates();

    /** The saved fix, or a fresh one when none is saved. */
    Single<Location> singleUpdate();
}
