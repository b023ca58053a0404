/*
 * Acts as an Rx observer of a location stream and relays each event to the listeners in list
 * order, on whichever thread the stream emits.
 */
package com.solrafen.snappii.application.location;

import android.location.Location;

import java.util.List;

import io.reactivex.observers.DisposableObserver;

/**
 * Hands each fix, and the stream's error, to every listener.
 */
public class LocationSubscriber extends DisposableObserver<Location> {

    /**
     * The list is kept by reference, so any listener its owner adds or removes affects the next
     * event.
     */
    private final List<OnLocationUpdatedListener> listeners;

    public LocationSubscriber(List<OnLocationUpdatedListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onNext(Location location) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onLocationUpdated(location);
        }
    }

    @Override
    public void onError(Throwable e) {
        for (OnLocationUpdatedListener listener : listeners) {
            listener.onError(e);
        }
    }

    /**
     * Listeners never hear that the stream ended; they get only fixes and errors.
     */
    @Override
    public void onComplete() {
    }
}
