/*
 * Hosts a Google map with a single annotation popup laid over it in one FrameLayout. The map
 * arrives asynchronously in onMapReady, which registers this class for map and marker clicks and
 * reports the map to the container listener. A marker tap asks the AdvancedMapView given through
 * setAdvancedMapView for that marker's form value, so that view must be set before taps arrive.
 * The tap then fills and shows the popup, pans the camera, and starts a main-thread loop that
 * keeps the popup pinned to the marker's screen position every 16 ms until it is hidden. The map
 * view is paused and destroyed on detach and created again on the next attach.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.values.SFormValue;

/**
 * Компонент для отображения карты Google с annotationView, отображаемой в маркере
 */
public class SMapViewContainer extends FrameLayout implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private GoogleMap map = null;
    private Marker marker;
    /**
     * Half the popup's measured width and its full measured height, set on each marker tap and
     * used by the position loop.
     */
    private int popupXOffset;
    private int popupYOffset;
    /**
     * Added above the popup only when it sits above the marker.
     */
    private int markerHeight;
    /**
     * Null means the position loop is stopped; stop() clears it and start() makes a new one.
     */
    private Handler handler;

    private final SMapView mapView;
    private final AnnotationView annotationView;
    private OnMapContainerListener mapContainerListener;
    private AdvancedMapView advancedMapView;
    private Runnable positionUpdaterRunnable;
    /**
     * Set on detach so the next attach knows the map view must be created again.
     */
    private boolean mapViewDestroyed;

    public SMapViewContainer(Context context, AnnotationViewFactory annotationViewFactory) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.map_container_layout, this, true);
        this.mapView = findViewById(R.id.custom_map_view);
        // Inflated without attaching, then added as the popup view owned by the annotation view.
        View mapCellView = LayoutInflater.from(getContext()).inflate(R.layout.map_cell, this, false);
        this.annotationView = annotationViewFactory.create(mapCellView);
        addView(this.annotationView.getView());
        this.annotationView.getView().setOnClickListener(this);
        initializeMapView();
        handler = new Handler(Looper.getMainLooper());
    }

    public void initializeMapView() {
        // No saved state is passed to the map view.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A map view destroyed by an earlier detach is created again and asks for a new map.
        if (mapViewDestroyed) {
            mapViewDestroyed = false;
            initializeMapView();
        }
        mapView.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        mapView.onPause();
        mapView.onDestroy();
        mapViewDestroyed = true;
        // With the map dropped, marker taps and the position loop return early until onMapReady
        // runs again.
        map = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The Maps SDK is initialized before the map's UI settings and listeners are used.
        MapsInitializer.initialize(getContext());
        map = googleMap;
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        if (mapContainerListener != null) {
            mapContainerListener.mapCreated(googleMap);
        }
    }

    @Override
    public void onClick(View view) {
        hideAnnotationView();
        // The popup is hidden before the listener learns which marker's popup was tapped; with no
        // marker yet, nothing is reported.
        if (mapContainerListener != null && marker != null) {
            mapContainerListener.onClickAnnotationView(marker);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hideAnnotationView();
        if (mapContainerListener != null) {
            // A tap on empty map reports a null marker, meaning no selection.
            mapContainerListener.onMarkerClick(null);
        }
    }

    public void hideAnnotationView() {
        if (annotationView != null) {
            annotationView.getView().setVisibility(View.GONE);
        }
        stop();
    }

    private void start() {
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }

    private void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public GoogleMap getGoogleMap() {
        return map;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        this.marker = marker;
        SFormValue annotationFormValue = advancedMapView.getAnnotationFormValue(marker.getId());
        View annotation = annotationView.getView();
        // Returning false lets the map apply its default marker handling, since there is no popup
        // to show.
        if (map == null || annotationFormValue == null) {
            annotation.setVisibility(View.GONE);
            return false;
        }

        // Markers on or north of the equator get orientation 1 and a popup below them; southern
        // ones get 2 and a popup above.
        int orientation = marker.getPosition().latitude >= 0 ? 1 : 2;
        annotationView.setOrientation(orientation);
        annotationView.setValues(annotationFormValue);

        annotation.setVisibility(View.VISIBLE);
        // start() makes a new handler and runnable, so the loop's memory of the last position
        // starts empty.
        start();

        // The popup is measured with no constraints to get its natural size before it is laid out.
        annotation.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        LatLng target = this.marker.getPosition();
        Projection projection = map.getProjection();
        Point p = projection.toScreenLocation(target);

        popupXOffset = annotation.getMeasuredWidth() / 2;
        popupYOffset = annotation.getMeasuredHeight();
        // The camera target shifts by half the popup height toward the popup. With a popup 200 px
        // tall and a northern marker at y 500, the new centre is y 600, leaving room below the
        // marker.
        if (isPopupDown(target)) {
            p.y += popupYOffset / 2;
        } else {
            p.y -= popupYOffset / 2;
        }

        LatLng newCenter = projection.fromScreenLocation(p);
        // The camera moves to the shifted centre over 500 ms.
        map.animateCamera(CameraUpdateFactory.newLatLng(newCenter), 500, null);

        if (mapContainerListener != null) {
            mapContainerListener.onMarkerClick(marker);
        }

        return true;
    }

    private boolean isPopupDown(LatLng target) {
        return target.latitude >= 0;
    }

    public void setAdvancedMapView(AdvancedMapView advancedMapView) {
        this.advancedMapView = advancedMapView;
    }

    public void setMarkerHeight(int markerHeight) {
        this.markerHeight = markerHeight;
    }

    public void setMapContainerListener(OnMapContainerListener mapContainerListener) {
        this.mapContainerListener = mapContainerListener;
    }

    private class PositionUpdaterRunnable implements Runnable {
        /**
         * MIN_VALUE makes the first run always place the popup.
         */
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            if (handler == null) {
                return;
            }
            // The next frame is scheduled before any early return, so the loop keeps running until
            // stop() clears the handler.
            handler.postDelayed(this, 16);
            if (marker == null || annotationView == null) {
                return;
            }

            LatLng target = marker.getPosition();
            if (target == null) {
                return;
            }

            View view = annotationView.getView();

            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (map == null) {
                return;
            }

            Projection projection = map.getProjection();

            Point p = projection.toScreenLocation(target);
            // An unchanged screen position needs no layout update.
            if (lastXPosition == p.x && lastYPosition == p.y) {
                return;
            }

            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Centres the popup on the marker: a 300 px wide popup has an offset of 150, so a
            // marker at x 400 gives a left margin of 250.
            lParams.leftMargin = p.x - popupXOffset;

            if (isPopupDown(target)) {
                lParams.topMargin = p.y;
            } else {
                // Above the marker, the popup's bottom edge sits markerHeight above the marker
                // point.
                lParams.topMargin = p.y - popupYOffset - markerHeight;
            }

            view.setLayoutParams(lParams);

            lastXPosition = p.x;
            lastYPosition = p.y;
        }

    }

    /**
     * mapCreated follows each onMapReady; onMarkerClick gets null for taps on empty map.
     */
    public interface OnMapContainerListener {
        void mapCreated(GoogleMap googleMap);

        void onClickAnnotationView(Marker annotationMarker);

        void onMarkerClick(Marker currentMarker);
    }
}
