package com.solrafen.snappii.ui.listeners;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;

/**
 * Map type button: puts its type (standard, satellite, hybrid) on the holder's map.
 */
public class MapViewChangeListener implements View.OnClickListener {

    private final int mapType;
    private final GoogleMapListener mapListener;

    public MapViewChangeListener(int mapType, GoogleMapListener mapListener) {
        this.mapType = mapType;
        this.mapListener = mapListener;
    }

    @Override
    public void onClick(View v) {
        GoogleMap map = mapListener.getGoogleMap();
        if (map != null) {
            map.setMapType(mapType);
        }
        mapListener.setGoogleMapType(mapType);
    }
}
