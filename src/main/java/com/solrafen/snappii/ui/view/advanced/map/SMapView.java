package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

/**
 * The Google map of a map control, the custom_map_view of map_container_layout.
 */
public class SMapView extends MapView {

    public SMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
