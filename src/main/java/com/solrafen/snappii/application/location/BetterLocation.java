package com.solrafen.snappii.application.location;

import android.location.Location;

import com.solrafen.snappii.preferences.AppPrefs;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Predicate;

/**
 * Passes a fix only if it is better than the saved one: there is none yet, it is much newer, or it
 * is newer and not much less accurate, or it is more accurate and not much older.
 */
public class BetterLocation implements Predicate<Location> {

    private static final long SIGNIFICANT_TIME = TimeUnit.MINUTES.toMillis(2);
    private static final float SIGNIFICANT_ACCURACY_LOSS = 200;

    private final AppPrefs appPrefs;

    public BetterLocation(AppPrefs appPrefs) {
        this.appPrefs = appPrefs;
    }

    @Override
    public boolean test(Location location) {
        Location saved = appPrefs.getLocation();
        // A saved fix at exactly 0,0 counts as no fix, so the first real one always passes.
        if (saved.getLatitude() == 0 && saved.getLongitude() == 0) {
            return true;
        }
        // Example: a fix 180000 ms newer than the saved one passes whatever its accuracy, and one
        // 180000 ms older never passes.
        long timeDelta = location.getTime() - saved.getTime();
        if (timeDelta > SIGNIFICANT_TIME) {
            return true;
        }
        if (timeDelta < -SIGNIFICANT_TIME) {
            return false;
        }
        // Accuracy is a radius in metres, so a negative delta means the new fix is tighter.
        float accuracyDelta = location.getAccuracy() - saved.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        boolean newer = timeDelta > 0;
        if (newer && accuracyDelta == 0) {
            return true;
        }
        // A newer fix up to 200 m looser passes only from the same provider; an equal time never
        // counts as newer.
        return newer && accuracyDelta <= SIGNIFICANT_ACCURACY_LOSS
                && Objects.equals(location.getProvider(), saved.getProvider());
    }
}
