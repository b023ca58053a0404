package com.solrafen.snappii.ui.view.advanced.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * The tracked points of one session, in order.
 */
public class RouteResponse {

    private final String sessionId;
    private final LatLng[] route;

    public RouteResponse(String sessionId, LatLng[] route) {
        this.sessionId = sessionId;
        this.route = route;
    }

    public String getSessionId() {
        return sessionId;
    }

    public LatLng[] getRoute() {
        return route;
    }
}
