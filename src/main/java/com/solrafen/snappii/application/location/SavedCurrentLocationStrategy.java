/*
 * Tracks the device location through Google Play location services, wrapped in a reactive
 * provider. Each accepted fix and the address looked up for it are saved into the base strategy's
 * state. init builds one location request from the settings and reuses it for two things: the
 * settings check and a continuous updates stream. That stream times out, retries, filters through
 * BetterLocation and delivers on the main thread. checkLocation first asks for coarse and fine
 * location permission, then checks whether the device location settings meet the request.
 * subscribeToUpdates and unsubscribeToUpdates start and stop the stream through the disposable,
 * and onLocationUpdated stores each fix and posts it on the EventBus.
 */
package com.solrafen.snappii.application.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.preferences.AsyncGeocoder;
import com.solrafen.snappii.utils.LocationUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener {

    private ReactiveLocationProvider locationProvider;
    /**
     * Built once in init; each subscribeToUpdates call starts a new subscription from it.
     */
    private Observable<Location> locationUpdatesObservable;

    /**
     * Non-null and not disposed exactly while updates are subscribed; isConnected reads this.
     */
    private Disposable disposable;

    private AsyncGeocoder geocoder;
    private CompositeDisposable geoDisposal;

    private LocationSettingsRequest locationSettingsRequest;

    private final LocationProviderSettings settings;


    public SavedCurrentLocationStrategy(Context context, AppPrefs appPrefs) {
        this(context, LocationProviderSettings.DEFAULT, appPrefs);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings settings, AppPrefs appPrefs) {
        super(appPrefs);
        this.settings = settings;
        geoDisposal = new CompositeDisposable();
        geocoder = new AsyncGeocoder(context);
        // The provider is built on the application context, while the geocoder above gets the
        // context as passed in.
        init(context.getApplicationContext());
    }

    private void init(Context context) {
        locationProvider = new ReactiveLocationProvider(context,
                ReactiveLocationProviderConfiguration.builder().setRetryOnConnectionSuspended(true).build());

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());

        locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();

        // The timeout comes before the filter, so a fix that BetterLocation later drops still
        // counts as arriving in time. After getRequestRetryCount resubscriptions the error passes
        // downstream.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation(appPrefs))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    @Override
    public Single<Boolean> checkLocation(RxPermissionDispatcherActivity activity) {
        // singleOrError makes the result fail if the permission report stream emits no item or
        // more than one.
        return new RxPermissionDispatcher(activity)
                .requestReport(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMapSingle(report -> {
                    // A permission missing from the manifest shows a toast and resolves false
                    // without checking the settings.
                    if (!report.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return Single.just(false);
                    }
                    if (report.isAllPermissionsGranted()) {
                        return checkLocationSettings(activity);
                    } else {
                        return Single.just(false);
                    }
                })
                .singleOrError();
    }

    public Single<Boolean> checkLocationSettings(RxPermissionDispatcherActivity activity) {
        // take(1) gives Single.fromObservable at most one settings result; an empty stream makes
        // it fail with NoSuchElementException.
        return Single.fromObservable(locationProvider.checkLocationSettings(locationSettingsRequest)
                .take(1))
                .flatMap(locationSettingsResult -> {
                    switch (locationSettingsResult.getStatus().getStatusCode()) {
                        // When the user can resolve the settings, the answer is whatever the
                        // dispatcher's requestLocationSettings single emits.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            return new RxPermissionDispatcher(activity)
                                    .requestLocationSettings(locationSettingsResult)
                                    .singleOrError();

                        case LocationSettingsStatusCodes.SUCCESS:
                            return Single.just(true);

                        // Any other status, such as SETTINGS_CHANGE_UNAVAILABLE, resolves false.
                        default:
                            return Single.just(false);
                    }
                });
    }

    @Override
    public void subscribeToUpdates() {
        // This guard stops a second subscription from overwriting disposable while the first one
        // keeps running.
        if (!isConnected()) {
            disposable = locationUpdatesObservable
                    .subscribeWith(new LocationSubscriber(Collections.singletonList(this)));
        }
    }

    @Override
    public Single<Location> singleUpdate() {
        final Location location = getLocation();

        // A latitude of exactly 0 is taken as no saved fix, so a real fix on the equator also
        // takes this path. It then makes a one-off request with default settings.
        if (location.getLatitude() == 0) {
            final LocationRequest locationRequest = LocationRequest.create();

            return locationProvider.getUpdatedLocation(locationRequest)
                    .subscribeOn(Schedulers.io())
                    .map(freshLocation -> {
                        // The fresh fix is stored and emitted.
                        setLocation(freshLocation);
                        return freshLocation;
                    })
                    .first(location);

        } else {
            return Single.just(location);
        }
    }

    @Override
    public void unsubscribeToUpdates() {
        // Dispose only runs while active, so calling this before subscribing or calling it twice
        // does nothing.
        if (isConnected()) {
            disposable.dispose();
        }
    }

    private boolean isConnected() {
        return disposable != null && !disposable.isDisposed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        // The address is resolved before anything is stored, so location and address are saved and
        // posted as a pair.
        final Address address = LocationUtils.getAddressByLocation(location);
        setLocation(location);
        setAddress(address);
        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged at debug level; nothing here restarts the updates.
        Timber.d(e, "Error occurred");
    }
}
