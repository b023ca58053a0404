package com.solrafen.snappii.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SLocationValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Addresses of locations (through the platform geocoder), map images of locations, and locations
 * written as text.
 */
public final class LocationUtils {

    private LocationUtils() {
    }

    /** The address at the location, or null when the geocoder finds none or fails. Blocks. */
    public static Address getAddressByLocation(Location location) {
        return getAddress(location.getLatitude(), location.getLongitude());
    }

    /** The address lines at the location joined with ", ", or "" when there is none. Blocks. */
    public static String getAddressStringByLocation(double latitude, double longitude) {
        Address address = getAddress(latitude, longitude);
        if (address == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        // The maximum index is inclusive. It is -1 for an address without lines, which gives "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        return String.join(", ", lines);
    }

    private static Address getAddress(double latitude, double longitude) {
        // A new geocoder on each call, in the current default locale, so addresses follow a locale
        // change. The lookup blocks, so callers keep it off the main thread.
        Geocoder geocoder = new Geocoder(SnappiiApplication.getContext(), Locale.getDefault());
        try {
            // Only one result is asked for, and the first is used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            Timber.e(e);
            return null;
        }
    }

    /** The URL of a map image centred on the location, from the string resource static_map_url. */
    public static String getMapImageUrl(double latitude, double longitude) {
        // The resource is a format string filled with latitude, then longitude.
        return SnappiiApplication.getContext().getString(R.string.static_map_url, latitude, longitude);
    }

    /** The location written as "latitude, longitude" (as SLocationValue.toString gives it). */
    public static SLocationValue parseLocation(String text, String controlId) {
        // "48.85, 2.35" gives latitude 48.85 and longitude 2.35. Text without a comma, or with a
        // part that isn't a number, throws.
        String[] parts = text.split(",");
        SLocationValue location = new SLocationValue(Double.parseDouble(parts[0].trim()),
                Double.parseDouble(parts[1].trim()), null);
        location.setControlId(controlId);
        return location;
    }
}
