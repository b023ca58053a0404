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
import com.solrafen.snappii.ui.view.InputApp;
import com.solrafen.snappii.ui.view.SLocationInputView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class LocationInActivityTest {

    @Rule
    public InputApp app = new InputApp();

    @Test
    public void theLocationFieldOpensThePickerAndBackCancels() {
        app.<SLocationInputView>field("evidence-location").performClick();
        Intent start = app.started().intent;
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
