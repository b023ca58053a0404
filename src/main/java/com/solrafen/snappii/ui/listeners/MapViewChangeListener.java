/*
 * Keeps the last chosen map type and, on each click, shows a single-choice list of three types
 * with the current one checked. Picking an entry closes the list, stores the new type, applies it
 * to the map if the listener has one, and always reports it through setGoogleMapType.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Map type button: lets the user choose standard, satellite or hybrid (the current type checked)
 * and puts the chosen type on the holder's map.
 */
public class MapViewChangeListener implements View.OnClickListener {

    private static final int[] TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID};

    private int mapType;
    private final GoogleMapListener mapListener;

    public MapViewChangeListener(int mapType, GoogleMapListener mapListener) {
        this.mapType = mapType;
        this.mapListener = mapListener;
    }

    @Override
    public void onClick(View v) {
        // The names must stay in the same order as TYPES, because the chosen index is looked up in
        // TYPES.
        String[] names = {Utils.getLocalString("standardType", "Standard"),
                Utils.getLocalString("satelliteType", "Satellite"), Utils.getLocalString("hybridType", "Hybrid")};
        new AlertDialog.Builder(v.getContext())
                .setSingleChoiceItems(names, ArrayUtils.indexOf(TYPES, mapType), (dialog, which) -> {
                    dialog.dismiss();
                    mapType = TYPES[which];
                    GoogleMap map = mapListener.getGoogleMap();
                    // When there is no map yet, the type only reaches setGoogleMapType.
                    if (map != null) {
                        map.setMapType(mapType);
                    }
                    mapListener.setGoogleMapType(mapType);
                })
                .show();
    }
}
