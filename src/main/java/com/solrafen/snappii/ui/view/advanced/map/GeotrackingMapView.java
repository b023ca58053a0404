/*
 * Shows map markers for geotracking items and draws each tracking session's route as a polyline.
 * Markers made by the base class are recorded as session id to marker id. Once all markers exist
 * and routes are enabled, the session ids of the current data go to a route interactor, and each
 * route it emits becomes a polyline stored under that session's marker id. Selecting a marker
 * raises its route above the others, and the track button hides or shows all routes. While
 * attached to a window, a main-thread handler refreshes the map every refresh interval.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.TrackingSettings;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.ColorUtils;
import com.solrafen.snappii.utils.ViewUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class GeotrackingMapView extends AdvancedMapView {

    /**
     * Marker id to its route polyline; removeMarker and the selection highlight look routes up by
     * marker id.
     */
    private Map<String, Polyline> routes = new HashMap<String, Polyline>();
    /**
     * Session id to marker id, filled in createMarker and used by addRoute to find the key for a
     * session's route.
     */
    private HashMap<String, String> markers = new HashMap<>();
    /**
     * Starts true, matching the initial "Hide routes" label; flipped by the track button.
     */
    private boolean isShowRoutes = true;
    private long autoRefreshInterval;
    private boolean isEnableRoutes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable dataUpdaterRunnable = null;
    /**
     * Field initializers run after the superclass constructor returns, so this lookup happens on
     * the view as the superclass left it.
     */
    private SystemButton trackButton = findViewById(R.id.track);
    private GetRouteInteractor getRouteInteractor;

    public GeotrackingMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);
        TrackingSettings settings = advancedMapControl.getTrackingSettings();
        // The refresh rate is multiplied by 1000 into the delay given to postDelayed; a rate of 30
        // gives 30000 ms.
        autoRefreshInterval = settings.getRefreshRate() * 1000L;
        isEnableRoutes = settings.isEnableRoutes();
        if (isEnableRoutes) {
            trackButton.setVisibility(View.VISIBLE);
            trackButton.setOnClickListener(this);
        } else {
            trackButton.setVisibility(View.GONE);
        }
        // The label matches isShowRoutes being true at start.
        trackButton.setText("Hide routes");
        setDrawCurrentAccuracyCircle(true);
        // The interactor gets the io and main-thread schedulers; it is unsubscribed on detach.
        getRouteInteractor = new GetRouteInteractor(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    public static SView createView(Context context, AdvancedMapControl advancedMapControl, DatasourceItem datasourceItem) {
        GeotrackingMapView mapView = new GeotrackingMapView(context, advancedMapControl);
        mapView.setParentDatasourceItem(datasourceItem);
        return mapView;
    }

    /**
     * A session with no marker stores the polyline under a null key, replacing the earlier one.
     * Routes arriving before the map is ready are dropped.
     */
    protected void addRoute(String sessionId, LatLng[] route) {
        String markerId = markers.get(sessionId);
        GoogleMap googleMap = getGoogleMap();
        if (googleMap != null) {
            // With different colors on, each new route takes the next color from ColorUtils;
            // otherwise all routes share the default color.
            int color = getRouteColor();
            Polyline polyline = googleMap.addPolyline(new PolylineOptions()
                    .add(route)
                    .width(7)
                    .color(color));
            // New routes follow the current toggle, so a route that arrives while routes are
            // hidden stays hidden.
            polyline.setVisible(isShowRoutes);

            // A route already under this key is taken off the map, so it does not stay drawn.
            Polyline earlier = routes.put(markerId, polyline);
            if (earlier != null) {
                earlier.remove();
            }
        }
    }

    private int getRouteColor() {
        return advancedMapControl.getTrackingSettings().isDifferentColors() ? ColorUtils.getNextColor() : ColorUtils.getDefaultColor();
    }

    private void setVisibleRoutes(boolean visible) {
        for (Polyline line : routes.values()) {
            line.setVisible(visible);
        }
    }

    /**
     * Routes at z-index 100 are reset to 0, and the selected marker's route is raised to 100.
     */
    private void setRouteForCurrentMarkerBolder(Marker currentMarker) {
        if (currentMarker == null) {
            return;
        }
        if (routes.size() > 0) {
            for (String key : routes.keySet()) {
                Polyline polyline = routes.get(key);
                if (polyline != null && polyline.getZIndex() == 100.0f) {
                    polyline.setZIndex(0.0f);
                }
            }
            // Routes are keyed by marker id, so the selected marker's route is found directly.
            Polyline polyline = routes.get(currentMarker.getId());
            if (polyline != null) {
                polyline.setZIndex(100.0f);
            }
        }
    }

    @Override
    protected void setCurrentMarker(Marker marker) {
        // The base class handles the marker first; the route highlight follows.
        super.setCurrentMarker(marker);
        setRouteForCurrentMarkerBolder(marker);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    protected void clearMap(GoogleMap googleMap) {
        super.clearMap(googleMap);
        // Route polylines and session-to-marker links are dropped along with the markers, so
        // routes from an earlier load are not matched to new markers.
        clearPolylines();
        markers.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts the refresh loop; startMapAutoUpdate does nothing if a loop is
        // already scheduled.
        startMapAutoUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loop is stopped and the route request unsubscribed before the base detach.
        stopMapAutoUpdate();
        getRouteInteractor.unsubscribe();
        super.onDetachedFromWindow();
    }

    @Override
    protected Marker createMarker(DatasourceItem datasourceItem, LatLngBounds.Builder boundBuilder, GoogleMap googleMap) {
        Marker marker = super.createMarker(datasourceItem, boundBuilder, googleMap);
        if (marker != null && datasourceItem != null) {
            // The session id is read from the item's raw values and cast to String; a missing id
            // is stored under a null key, which HashMap allows.
            String sessionId = (String) datasourceItem.getRawValues().get("sessionId");
            markers.put(sessionId, marker.getId());
        }
        return marker;
    }

    @Override
    protected void doAfterMarkersCreation() {
        super.doAfterMarkersCreation();
        // Routes are requested only after marker creation, so markers already holds the marker id
        // for each session when routes arrive.
        if (isEnableRoutes) {
            updateRoute();
        }
    }

    private void updateRoute() {
        // Guava's transform gives a lazy view over data.values(), so session ids are read from the
        // items each time it is iterated.
        Iterable<String> sessionIds = Iterables.transform(data.values(), new Function<DatasourceItem, String>() {
            @Override
            public String apply(DatasourceItem input) {
                return (String) input.getRawValues().get("sessionId");
            }
        });
        // With no data, no request is made.
        if (Iterables.isEmpty(sessionIds)) {
            return;
        }

        // The table name is found in two steps: the map's data source names a second data source
        // id, and that source's DynamoDB settings hold the table.
        int dynamoDataSourceId = SnappiiApplication.getConfig().getDataSourceById(advancedMapControl.getDataSourceId())
                .getGeotrackingSettings().getDynamoDataSourceId();
        String tableName = SnappiiApplication.getConfig().getDataSourceById(dynamoDataSourceId)
                .getGeotrackingDynamoDbSettings().getTableName();

        // The subscriber holds the view only weakly, so a pending request does not keep a
        // discarded view alive.
        RouteSubscriber subscriber = new RouteSubscriber(this);
        RouteRequest request = new RouteRequest(tableName, sessionIds);
        getRouteInteractor.execute(request, subscriber);
    }

    private void clearPolylines() {
        // Polylines are removed from the map before the collection holding them is cleared.
        for (Polyline polyline : routes.values()) {
            polyline.remove();
        }
        routes.clear();
    }

    @Override
    protected void removeMarker(Marker marker) {
        // The route is removed by marker id; markers is keyed by session id, so its entry is found
        // by value.
        String markerId = marker.getId();
        if (routes.get(markerId) != null) {
            routes.get(markerId).remove();
            routes.remove(markerId);
        }
        // Removing by value from the values view drops the first session entry pointing at this
        // marker id.
        markers.values().remove(markerId);
        super.removeMarker(marker);
        Timber.i("deleted marker: " + markerId);
    }

    @Override
    protected void renderView() {
        super.renderView();

        if (trackButton != null) {
            // Reads the setting again rather than using isEnableRoutes.
            if (advancedMapControl.getTrackingSettings().isEnableRoutes()) {
                trackButton.setVisibility(View.VISIBLE);
            } else {
                trackButton.setVisibility(View.GONE);
            }
        }

    }

    public void startMapAutoUpdate() {
        // The null check keeps a second loop from being scheduled when the view is attached again.
        if (dataUpdaterRunnable == null) {
            dataUpdaterRunnable = new MapUpdaterRunnable(this);
            handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
        }
    }

    public void stopMapAutoUpdate() {
        // After removeCallbacks, the null field lets startMapAutoUpdate schedule a new loop
        // later.
        handler.removeCallbacks(dataUpdaterRunnable);
        dataUpdaterRunnable = null;
    }

    private void doUpdate() {
        // Refresh runs only while this view is visible, but the next run is scheduled in every
        // case, so a hidden map keeps polling and refreshes again once shown.
        if (getVisibility() == View.VISIBLE) {
            updateLoc = true;
            refresh();
        }
        handler.postDelayed(dataUpdaterRunnable, autoRefreshInterval);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Only the track button toggles routes; every click still goes to the base class first.
        if (R.id.track == view.getId()) {
            updateRoutesOverlay();
        }
    }

    private void updateRoutesOverlay() {
        // The label names the next action: while routes are shown it reads "Hide routes".
        if (!isShowRoutes) {
            trackButton.setText("Hide routes");
            setVisibleRoutes(true);
        } else {
            setVisibleRoutes(false);
            trackButton.setText("Show routes");

        }
        isShowRoutes = !isShowRoutes;
    }

    private static final class MapUpdaterRunnable implements Runnable {
        /**
         * The handler's queue holds this runnable, and the weak reference lets the view be
         * collected. After that, run does nothing, and since only doUpdate reposts, the loop ends.
         */
        private final WeakReference<GeotrackingMapView> view;

        MapUpdaterRunnable(GeotrackingMapView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void run() {
            GeotrackingMapView mapView = view.get();
            if (mapView != null) {
                mapView.doUpdate();
            }
        }
    }

    /**
     * Each route response adds one polyline; completion or error hides the loading overlay, and an
     * error is logged.
     */
    private static final class RouteSubscriber extends DisposableSubscriber<RouteResponse> {
        private WeakReference<GeotrackingMapView> mapViewWeakReference;

        RouteSubscriber(GeotrackingMapView mapView) {
            mapViewWeakReference = new WeakReference<>(mapView);
        }

        @Override
        public void onComplete() {
            GeotrackingMapView mapView = mapViewWeakReference.get();
            if (mapView != null) {
                mapView.setVisibilityOverlay(View.GONE);
            }
        }

        @Override
        public void onError(Throwable t) {
            Timber.e(t);
            GeotrackingMapView mapView = mapViewWeakReference.get();
            if (mapView != null) {
                mapView.setVisibilityOverlay(View.GONE);
            }
        }

        @Override
        public void onNext(RouteResponse routeResponse) {
            // Responses arriving after the view is collected are dropped.
            GeotrackingMapView mapView = mapViewWeakReference.get();
            if (mapView != null) {
                mapView.addRoute(routeResponse.getSessionId(), routeResponse.getRoute());
            }
        }
    }
}
