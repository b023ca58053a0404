/*
 * Lets the user pick a geographic point on a Google map and returns it to the caller together with
 * a JPEG snapshot of the map. Creation reads an initial position and map type from the launching
 * intent, or asks the app's location provider for one fix, and only then requests the map
 * asynchronously. When the map is ready it adds a map-type spinner to the toolbar and draws a star
 * marker. Map taps and the address dialog then move that marker through setCurrentPosition. The
 * Done item snapshots the map, saves it and sets a result intent built by buildIntentResult before
 * finishing, while back returns RESULT_CANCELED.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.FluentIterable;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.GoogleMapListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.settings.CustomLocationDialog;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * Implements GoogleMapListener so other code can read the map and set its type through
 * getGoogleMap and setGoogleMapType.
 */
public class LocationInActivity extends BaseActivity implements OnMapReadyCallback, GoogleMapListener {

    /**
     * Null until onMapReady and again after onDestroy; map operations check it first, and done
     * does nothing while it is null.
     */
    private GoogleMap googleMap = null;
    /**
     * The position returned to the caller; null until the intent, a location fix, a map tap, the
     * address dialog or onActivityResult sets it.
     */
    private LatLng currentPosition = null;
    /**
     * A single marker reused for every position change; it stays null while the map is absent
     * because addMarker then returns null.
     */
    private Marker marker;
    /**
     * One of the GoogleMap.MAP_TYPE_* constants; it starts as the intent's value, is changed by
     * the spinner or setGoogleMapType, and is sent back in the result.
     */
    private int mapType;

    /**
     * Lets onResume skip the first resume, because handleCreate has already started a location
     * request by then.
     */
    private boolean firstRun = true;

    /**
     * Holds the location subscriptions so onDestroy can cancel them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void handleCreate(Intent intent, Bundle savedInstanceState) {

        inflateContent(R.layout.location_input);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        try {
            Bundle extras = getIntent().getExtras();
            mapType = GoogleMap.MAP_TYPE_NORMAL;
            if (extras != null) {
                // A missing key yields MAP_TYPE_NORMAL, the same as having no extras.
                mapType = extras.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
            }
            try {
                double longitude = 0.0, latitude = 0.0;
                if (extras != null) {
                    longitude = extras.getDouble("longitude");
                    latitude = extras.getDouble("latitude");
                }
                // A missing key reads as 0.0, so a coordinate of exactly zero on either axis
                // counts as absent; for example latitude 51.5 with longitude 0.0 triggers a device
                // fix instead.
                if (longitude != 0.0 && latitude != 0.0) {
                    currentPosition = new LatLng(latitude, longitude);
                    initMap();
                } else {
                    // The map is only initialised once a position exists; if the fix never
                    // arrives or fails (logged), getMapAsync is never called and the screen shows no map.
                    compositeDisposable.add(SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                            .singleUpdate()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((location) -> {
                                // Runs on the main thread because of observeOn, where the fragment
                                // lookup and getMapAsync in initMap are called.
                                currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                                initMap();
                            }, error -> Timber.e(error, "On location input")));
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
        } catch (Exception e) {
            Timber.e(e, "On location input");
        }
    }

    private void initMap() {
        // Requires the layout to contain R.id.map_fragment; getMapAsync calls onMapReady on the
        // main thread once the map has loaded.
        MapFragment mapFragment = getMapFragment();
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference and disposing the requests keeps a late location result from
        // driving the map of a destroyed activity.
        googleMap = null;
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 0xf8 is used, and missing extras default to
        // 0.0. The position is stored without moving the marker or camera, so it shows up only in
        // the returned result.
        if (requestCode == 0xf8 && resultCode == RESULT_OK) {
            double latitude = data.getDoubleExtra("latitude", 0.0);
            double longitude = data.getDoubleExtra("longitude", 0.0);
            currentPosition = new LatLng(latitude, longitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The spinner uses the action bar's themed context and is inserted as the toolbar's first
        // child, ahead of the other toolbar views.
        Spinner spinner = (Spinner) LayoutInflater.from(getSupportActionBar().getThemedContext())
                .inflate(R.layout.toolbar_spinner, getToolbar(), false);
        initMapTypeSpinner(spinner);
        getToolbar().addView(spinner, 0);
        renderMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstRun) {
            firstRun = false;
        } else {
            // A fresh fix is requested on a later resume only when the map exists but no position
            // has been chosen yet.
            if (googleMap != null && currentPosition == null) {
                compositeDisposable.add(SnappiiApplication.getInstance().getAppModule().getLocationProvider().getStrategy()
                        .singleUpdate()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((location) -> {
                            currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                            if (marker != null) {
                                marker.setPosition(currentPosition);
                            }
                            // Zoom level 13 matches every other camera move in this class.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                        }));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.location_input_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.menu_choose_location:
                consumed = true;
                chooseLocation();
                break;
            case R.id.menu_done:
                consumed = true;
                done();
                break;
            default:
                break;
        }
        // Items other than the two handled above are passed to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    @Override
    public void setGoogleMapType(int mapType) {
        this.mapType = mapType;
    }

    public Marker addMarker(LatLng position) {
        if (googleMap != null) {
            // Anchor 0.5, 0.5 centres the star icon on the point rather than placing its bottom
            // edge there.
            return googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(android.R.drawable.star_big_on)));
        }
        return null;
    }

    /**
     * Packs coordinates, map type, the snapshot Uri as a string and an address string from
     * LocationUtils. currentPosition and localUri must be non-null, since both are dereferenced.
     */
    public static Intent buildIntentResult(LatLng currentPosition, int mapType, Uri localUri) {
        Intent intent = new Intent();
        intent.putExtra("longitude", currentPosition.longitude);
        intent.putExtra("latitude", currentPosition.latitude);
        intent.putExtra("mapType", mapType);
        intent.putExtra("file", localUri.toString());
        intent.putExtra("address", LocationUtils.getAddressStringByLocation(currentPosition.latitude,currentPosition.longitude));
        return intent;
    }

    protected void onBack() {
        setResult(RESULT_CANCELED);
        super.onBack();
    }

    private void renderMap() {
        if (googleMap == null) {
            Toast.makeText(this, Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
            return;
        }
        // Applies the stored map type before drawing, and makes any tap on the map move the chosen
        // position.
        googleMap.setMapType(mapType);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                setCurrentPosition(point);
            }
        });

        if (currentPosition != null) {
            marker = addMarker(currentPosition);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
        }
    }

    private void setCurrentPosition(LatLng position) {
        this.currentPosition = position;
        // Reuses the existing marker when there is one; otherwise creates it, which leaves marker
        // null if the map is absent.
        if (marker != null) {
            marker.setPosition(currentPosition);
        } else {
            marker = addMarker(currentPosition);
        }
    }

    private void done() {
        if (googleMap != null) {
            // The snapshot arrives later on this callback; while the map is null nothing happens
            // and the activity stays open.
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                public void onSnapshotReady(Bitmap bitmap) {
                    final Activity activity = LocationInActivity.this;

                    try {
                        long time = System.currentTimeMillis();

                        // The file is named after the current time in milliseconds, so a value of
                        // 123456 gives 123456.jpg in the thumbnails storage.
                        File file = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(Long.toString(time) + ".jpg");
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // Quality 100 is the highest JPEG quality, and try-with-resources
                            // closes the stream before the Uri is handed out.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        Uri localUri = Uri.fromFile(file);
                        setResult(RESULT_OK, buildIntentResult(currentPosition, mapType, localUri));
                    } catch (IOException e) {
                        Timber.e(e);
                        // A write failure cancels the result, but the activity still finishes
                        // below.
                        setResult(RESULT_CANCELED);

                    }

                    activity.finish();
                }
            });
        }
    }

    private void chooseLocation() {
        CustomLocationDialog dialog = new CustomLocationDialog(this);
        dialog.setListener(new CustomLocationDialog.CustomLocationDialogListener() {
            @Override
            public void onCustomLocationDialogAddressSelected(Address address) {
                // An address picked in the dialog moves the marker first, then the camera is
                // centred on it.
                setCurrentPosition(new LatLng(address.getLatitude(), address.getLongitude()));
                GoogleMap googleMap = getGoogleMap();
                if (googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                }
            }
        });
        dialog.show();
    }

    private MapFragment getMapFragment() {
        // Uses the platform fragment manager, which matches the framework MapFragment class cast
        // here.
        return (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map_fragment);
    }

    private void initMapTypeSpinner(Spinner spinner) {
        String standard = Utils.getLocalString("standardType", "Standard");
        String satellite = Utils.getLocalString("satelliteType", "Satellite");
        String hybrid = Utils.getLocalString("hybridType", "Hybrid");

        // The list order fixes the spinner positions: 0 standard, 1 satellite, 2 hybrid, which the
        // switch below mirrors.
        final List<String> list = FluentIterable.from(new String[]{
                standard,
                satellite,
                hybrid
        }).toList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getSupportActionBar().getThemedContext(),
                R.layout.support_simple_spinner_dropdown_item,
                list);
        spinner.setAdapter(adapter);

        int selection;
        // Types outside the three listed, such as MAP_TYPE_TERRAIN, fall back to the standard
        // entry at position 0.
        switch (mapType) {
            case GoogleMap.MAP_TYPE_HYBRID:
                selection = 2;
                break;
            case GoogleMap.MAP_TYPE_SATELLITE:
                selection = 1;
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
            default:
                selection = 0;
        }
        spinner.setSelection(selection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id
            ) {
                if (googleMap == null) {
                    Toast.makeText(view.getContext(), "map is unavailable", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // The selected label is matched back to a type by its text, and storing it in
                // mapType means done also returns the chosen type.
                String value = list.get(position);
                if (standard.equals(value)) {
                    mapType = GoogleMap.MAP_TYPE_NORMAL;
                }
                if (satellite.equals(value)) {
                    mapType = GoogleMap.MAP_TYPE_SATELLITE;
                }
                if (hybrid.equals(value)) {
                    mapType = GoogleMap.MAP_TYPE_HYBRID;
                }
                googleMap.setMapType(mapType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

}
