/*
 * Checks the saved-location strategy against real preferences under Robolectric. A new fix is
 * stored, posted on the default event bus and returned by both getLocation and singleUpdate.
 * BetterLocation judges a fix by its age and accuracy against the saved one. Distance units follow
 * the country of the saved address.
 */
package com.solrafen.snappii.application.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.preferences.AppPrefs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedCurrentLocationStrategyTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPrefs prefs = new AppPrefs(context);
    /**
     * Set by onEvent while this test is registered; it stays null if nothing is posted.
     */
    private BusMessages.UpdateLocation posted;

    @Subscribe
    public void onEvent(BusMessages.UpdateLocation event) {
        posted = event;
    }

    private static Location fix(double latitude, long time, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(30);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void aFixIsSavedPostedAndThenGivenBySingleUpdate() {
        SavedCurrentLocationStrategy strategy = new SavedCurrentLocationStrategy(context, prefs);
        // The test is registered only around the update, so the post has to reach onEvent before
        // unregister for posted to be set.
        EventBus.getDefault().register(this);
        strategy.onLocationUpdated(fix(50, 1000, 10));
        EventBus.getDefault().unregister(this);

        assertEquals(50, posted.location.getLatitude(), 0);
        assertEquals(50, strategy.getLocation().getLatitude(), 0);
        assertEquals(50, strategy.singleUpdate().blockingGet().getLatitude(), 0);
    }

    @Test
    public void onlyBetterFixesPass() throws Exception {
        BetterLocation better = new BetterLocation(prefs);
        assertTrue("no saved fix", better.test(fix(50, 0, 100)));
        // Saved fix at 600000 ms with 20 m accuracy; each case below is judged against it.
        prefs.setLocation(fix(50, 600000, 20));
        // A fix 200000 ms newer passes despite 500 m accuracy, and one 200000 ms older fails
        // despite 5 m; 5 m beats 20 m even when 10000 ms older.
        assertTrue("much newer", better.test(fix(51, 800000, 500)));
        assertFalse("much older", better.test(fix(51, 400000, 5)));
        assertTrue("more accurate", better.test(fix(51, 590000, 5)));
        assertTrue("newer, a little less accurate", better.test(fix(51, 610000, 100)));
        // Both fixes are 10000 ms newer: 100 m passes and 500 m fails, so the allowed loss of
        // accuracy lies between those values.
        assertFalse("newer, much less accurate", better.test(fix(51, 610000, 500)));
        assertFalse("older, less accurate", better.test(fix(51, 590000, 30)));
    }

    @Test
    public void distanceUnitsFollowTheCountry() {
        SavedCurrentLocationStrategy strategy = new SavedCurrentLocationStrategy(context, prefs);
        android.location.Address address = new android.location.Address(java.util.Locale.US);
        address.setCountryCode("US");
        prefs.setAddress(address);
        assertEquals("Miles", strategy.getDistanceUnits());
        address.setCountryCode("DE");
        prefs.setAddress(address);
        assertEquals("Kilometers", strategy.getDistanceUnits());
    }
}
