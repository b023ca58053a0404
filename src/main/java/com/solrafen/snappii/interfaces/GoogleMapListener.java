package com.solrafen.snappii.interfaces;

import com.google.android.gms.maps.GoogleMap;

/**
 * A holder of a Google map whose map type can be changed.
 */
public interface GoogleMapListener {
    /**
     * mapType takes GoogleMap's MAP_TYPE_ constants, the same values setMapType accepts.
     */
    GoogleMap getGoogleMap();

    void setGoogleMapType(int mapType);
}
