package com.solrafen.snappii.application.location;

import android.location.Address;
import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the last fix and its address in the app's preferences.
 */
public abstract class AbstractLocationStrategy implements LocationStrategy {

    /** Countries that measure distances in miles. */
    private static final List<String> MILES_COUNTRIES = Arrays.asList("US", "GB", "LR", "MM");

    /**
     * Shared with subclasses; the saved fix and address live in these preferences, not in this
     * object.
     */
    protected AppPrefs appPrefs;

    protected AbstractLocationStrategy(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public Location getLocation() {
        return appPrefs.getLocation();
    }

    protected void setLocation(Location location) {
        appPrefs.setLocation(location);
    }

    @Override
    public Address getAddress() {
        return appPrefs.getAddress();
    }

    protected void setAddress(Address address) {
        // A null address is ignored, so the last address found stays saved.
        if (address != null) {
            appPrefs.setAddress(address);
        }
    }

    /** From the country of the saved address, else of the device's locale. */
    @Override
    public String getDistanceUnits() {
        String country = getAddress().getCountryCode();
        if (country == null) {
            country = Locale.getDefault().getCountry();
        }
        // Compares upper-case two-letter country codes exactly; anything else, an empty locale
        // country included, gives kilometres.
        return MILES_COUNTRIES.contains(country) ? "Miles" : "Kilometers";
    }
}
