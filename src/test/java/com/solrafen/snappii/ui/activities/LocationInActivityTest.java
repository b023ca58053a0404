package com.solrafen.snappii.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ui.view.InputTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class LocationInActivityTest {

    private InputTestApp app;

    @Before
    public void setUp() throws Exception {
        app = new InputTestApp();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void thePickerOpensOnTheGivenPointAndBackCancels() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationInActivity.class)
                .putExtra("latitude", 51.5).putExtra("longitude", -0.12).putExtra("mapType", GoogleMap.MAP_TYPE_HYBRID);
        LocationInActivity picker = Robolectric.buildActivity(LocationInActivity.class, start).setup().get();
        assertNotNull(picker.findViewById(R.id.map_fragment));
        assertNotNull(shadowOf(picker).getOptionsMenu().findItem(R.id.menu_done));
        assertNotNull(shadowOf(picker).getOptionsMenu().findItem(R.id.menu_choose_location));

        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void thePickedPointComesBackWithItsMapTypeAndSnapshot() {
        Intent result = LocationInActivity.buildIntentResult(new LatLng(51.5, -0.12), GoogleMap.MAP_TYPE_SATELLITE,
                Uri.parse("file:///thumbnails/1.jpg"));
        assertEquals(51.5, result.getDoubleExtra("latitude", 0), 0);
        assertEquals(-0.12, result.getDoubleExtra("longitude", 0), 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, result.getIntExtra("mapType", -1));
        assertEquals("file:///thumbnails/1.jpg", result.getStringExtra("file"));
        assertTrue(result.hasExtra("address"));
    }
}
