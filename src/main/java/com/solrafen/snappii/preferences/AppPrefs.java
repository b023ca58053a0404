/*
 * Reads and writes the user's answers and remembered state in one private preferences file named
 * "app_prefs". Each getter falls back to a default when its key is absent, and each setter writes
 * through an editor with apply(). The cookie answer, per-form submission counters, the
 * community-tab flag, the last location fix and its address each live under their own keys. A
 * location is split into five keys and an address into five more, and each getter rebuilds a fresh
 * object from them.
 */
package com.solrafen.snappii.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;

import java.util.Locale;

/**
 * The user's choices and the app's remembered state, kept in the app's shared preferences.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "app_prefs";
    /**
     * The stored key is spelled "choosed_cookies", and renaming it would make every answer already
     * saved read as unanswered.
     */
    private static final String CHOSEN_COOKIES = "choosed_cookies";
    private static final String ACCEPTED_COOKIES = "accepted_cookies";
    /**
     * Used as a prefix: the counter for form "42" lives under "form_submission_count_42", so each
     * form id gets its own key.
     */
    private static final String FORM_SUBMISSION_COUNT = "form_submission_count_";
    private static final String COMMUNITY_TAB_FIRST_OPENED = "community_tab_first_opened";
    private static final String LOCATION_LATITUDE = "location_latitude";
    private static final String LOCATION_LONGITUDE = "location_longitude";
    private static final String LOCATION_ACCURACY = "location_accuracy";
    private static final String LOCATION_TIME = "location_time";
    private static final String LOCATION_PROVIDER = "location_provider";
    private static final String ADDRESS_LINE = "address_line";
    private static final String ADDRESS_LOCALITY = "address_locality";
    private static final String ADDRESS_ADMIN_AREA = "address_admin_area";
    private static final String ADDRESS_POSTAL_CODE = "address_postal_code";
    private static final String ADDRESS_COUNTRY_CODE = "address_country_code";

    private final SharedPreferences prefs;

    public AppPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; all instances with any context
        // share the same file.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whether the user has answered the cookie question. */
    public boolean isChoosedCookies() {
        return prefs.getBoolean(CHOSEN_COOKIES, false);
    }

    public boolean isAcceptedCookies() {
        return prefs.getBoolean(ACCEPTED_COOKIES, false);
    }

    /** Stores the user's answer to the cookie question, which also marks it answered. */
    public void setAcceptedCookies(boolean accepted) {
        // Both keys go into one edit, so the answer and the answered flag are written together and
        // can't disagree.
        prefs.edit().putBoolean(ACCEPTED_COOKIES, accepted).putBoolean(CHOSEN_COOKIES, true).apply();
    }

    /** How often the user has submitted this form. */
    public int getFormSubmissionCount(String formId) {
        // A form that was never counted reads as 0.
        return prefs.getInt(FORM_SUBMISSION_COUNT + formId, 0);
    }

    public void setFormSubmissionCount(String formId, int count) {
        prefs.edit().putInt(FORM_SUBMISSION_COUNT + formId, count).apply();
    }

    public boolean isCommunityTabFirstOpened() {
        // Defaults to true, so the tab counts as first opened until something stores false.
        return prefs.getBoolean(COMMUNITY_TAB_FIRST_OPENED, true);
    }

    public void setCommunityTabFirstOpened(boolean firstOpened) {
        prefs.edit().putBoolean(COMMUNITY_TAB_FIRST_OPENED, firstOpened).apply();
    }

    /** The last saved fix; latitude and longitude 0 when there is none. */
    public Location getLocation() {
        Location location = new Location(prefs.getString(LOCATION_PROVIDER, ""));
        // Preferences have no double type, so latitude and longitude are kept as raw long bits;
        // the default bits 0 decode to 0.0, which gives latitude and longitude 0 when nothing was
        // saved.
        location.setLatitude(Double.longBitsToDouble(prefs.getLong(LOCATION_LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(prefs.getLong(LOCATION_LONGITUDE, 0)));
        location.setAccuracy(prefs.getFloat(LOCATION_ACCURACY, 0));
        location.setTime(prefs.getLong(LOCATION_TIME, 0));
        return location;
    }

    public void setLocation(Location location) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getLocation right after sees the new fix.
        prefs.edit()
                .putString(LOCATION_PROVIDER, location.getProvider())
                .putLong(LOCATION_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(LOCATION_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat(LOCATION_ACCURACY, location.getAccuracy())
                .putLong(LOCATION_TIME, location.getTime())
                .apply();
    }

    /** The address of the last saved fix; an address without lines when there is none. */
    public Address getAddress() {
        Address address = new Address(Locale.getDefault());
        // Only the first address line is kept; when none was saved, setAddressLine is skipped so
        // the result has no lines.
        String line = prefs.getString(ADDRESS_LINE, null);
        if (line != null) {
            address.setAddressLine(0, line);
        }
        address.setLocality(prefs.getString(ADDRESS_LOCALITY, null));
        address.setAdminArea(prefs.getString(ADDRESS_ADMIN_AREA, null));
        address.setPostalCode(prefs.getString(ADDRESS_POSTAL_CODE, null));
        address.setCountryCode(prefs.getString(ADDRESS_COUNTRY_CODE, null));
        return address;
    }

    public void setAddress(Address address) {
        // getMaxAddressLineIndex is -1 for an address without lines, so null is stored, and
        // putString with null removes the key, which getAddress then reads as no line.
        prefs.edit()
                .putString(ADDRESS_LINE, address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null)
                .putString(ADDRESS_LOCALITY, address.getLocality())
                .putString(ADDRESS_ADMIN_AREA, address.getAdminArea())
                .putString(ADDRESS_POSTAL_CODE, address.getPostalCode())
                .putString(ADDRESS_COUNTRY_CODE, address.getCountryCode())
                .apply();
    }
}
