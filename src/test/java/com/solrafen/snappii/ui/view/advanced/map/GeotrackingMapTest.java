/*
 * Drives the crew map of the maps tab. Rows of data source 5 with a Location and a sessionId
 * become pins, and a GPS fix fed to the saved-location strategy gives an own-position marker with
 * an accuracy circle. Points put per session through AwsWrapper become one polyline per route. The
 * test reuses MapsTest's open, find, fits and add, and reads what PlayServicesMap records. It then
 * checks hiding routes, raising a route when its pin is tapped, following a new fix, and the timed
 * reload, which adds a session without fitting the camera again.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import static com.solrafen.snappii.ContentApp.waitFor;
import static com.solrafen.snappii.ui.view.advanced.map.MapsTest.add;
import static com.solrafen.snappii.ui.view.advanced.map.MapsTest.find;
import static com.solrafen.snappii.ui.view.advanced.map.MapsTest.fits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.SavedCurrentLocationStrategy;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** LISTMAP-9/16/17: the crew map of the "Maps" tab: own position, routes per session from AWS, auto-update. */
@RunWith(RobolectricTestRunner.class)
public class GeotrackingMapTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // This accuracy becomes the radius of the own-position circle, 25.0.
        location.setAccuracy(25);
        return location;
    }

    private static PlayServicesMap.Shape route(PlayServicesMap map, LatLng start) {
        // Finds the shown polyline whose first point equals start, or null; hidden polylines are
        // skipped.
        return map.polylines.stream().filter(p -> p.shown() && start.equals(((java.util.List<?>) p.get("points")).get(0)))
                .findFirst().orElse(null);
    }

    @Test
    public void crewMapShowsPositionsRoutesAndReloadsKeepingTheCamera() throws Exception {
        ApiServer server = AppStart.startServer(data.getRoot());
        ActivityController<TabBottomAppActivity> controller = AppStart.start();
        add(5, "Location", "40.5, -74.25", "sessionId", "s1");
        add(5, "Location", "39.5, -75", "sessionId", "s2");
        AwsWrapper.putPoint("crew_positions", "s1", 40.4, -74.2);
        AwsWrapper.putPoint("crew_positions", "s1", 40.5, -74.25);
        AwsWrapper.putPoint("crew_positions", "s2", 39.5, -75);
        SavedCurrentLocationStrategy gps = (SavedCurrentLocationStrategy) SnappiiApplication.getInstance().getLocationStrategy();
        // The fix is given before the map opens, so the own-position pin exists from the first
        // load.
        gps.onLocationUpdated(fix(40, -74));
        AdvancedMapView[] view = new AdvancedMapView[1];
        // The one-element array receives the map view found by open.
        PlayServicesMap map = MapsTest.open(controller.get(), view, "crew-map");
        // The routes load after the pins, so the test waits for both polylines.
        waitFor(() -> map.polylines.size() == 2);

        // The own position comes first, then the two rows' pins in the order they were added.
        assertEquals(Arrays.asList(new LatLng(40, -74), new LatLng(40.5, -74.25), new LatLng(39.5, -75)), map.pins());
        assertEquals(new LatLng(40, -74), map.circles.get(0).get("center"));
        assertEquals(25.0, map.circles.get(0).get("radius"));
        PlayServicesMap.Shape s1 = route(map, new LatLng(40.4, -74.2));
        PlayServicesMap.Shape s2 = route(map, new LatLng(39.5, -75));
        assertEquals(Arrays.asList(new LatLng(40.4, -74.2), new LatLng(40.5, -74.25)), s1.get("points"));
        assertEquals(7f, s1.get("width"));

        Button track = view[0].findViewById(R.id.track);
        assertEquals("Hide routes", track.getText().toString());
        // Each tap toggles the visibility of every route and flips the button text between "Hide
        // routes" and "Show routes".
        track.performClick();
        assertFalse(s1.shown() || s2.shown());
        assertEquals("Show routes", track.getText().toString());
        track.performClick();
        assertTrue(s1.shown() && s2.shown());

        SMapViewContainer container = find(view[0], SMapViewContainer.class, null);
        // Marker 1 is session s1's pin, since marker 0 is the own position; tapping it raises its
        // route to z-index 100, and tapping s2's pin drops s1 back to 0.
        container.onMarkerClick(map.markers.get(1).marker());
        assertEquals(100f, s1.get("zIndex"));
        container.onMarkerClick(map.markers.get(2).marker());
        assertEquals(0f, s1.get("zIndex"));
        assertEquals(100f, s2.get("zIndex"));

        gps.onLocationUpdated(fix(41, -73));
        // After the looper runs, the new fix moves both the own-position marker and its circle to
        // 41, -73.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(41, -73), map.markers.get(0).get("position"));
        assertEquals(new LatLng(41, -73), map.circles.get(0).get("center"));

        add(5, "Location", "38, -76", "sessionId", "s3");
        // Moving the main looper's clock on by 30 seconds runs the timed reload, which picks up
        // the s3 row added just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> map.pins().size() == 4 && map.polylines.size() == 5);
        assertEquals(new LatLng(38, -76), map.pins().get(3));
        // The fit count stays at 1, so the reload keeps the camera where it was.
        assertEquals(1, fits(map));

        controller.pause().stop().destroy();
        server.stop();
    }
}
