package com.solrafen.snappii.preferences;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

/**
 * The system's geocoder for the user's locale, for looking up addresses off the main thread.
 */
public class AsyncGeocoder {

    private final Geocoder geocoder;

    public AsyncGeocoder(Context context) {
        // The default locale is read once here; a later change of it is not picked up.
        geocoder = new Geocoder(context, Locale.getDefault());
    }
}
