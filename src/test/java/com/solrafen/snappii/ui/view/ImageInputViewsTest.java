/*
 * Drives the photo, drawing, code, video and location input fields of a sample form through the
 * InputApp rule. app.field finds a field by control id, app.started returns the next activity
 * started for a result, and app.answer delivers a result for that request back to the field. sent
 * then reads what the form's value holds for the control. Native graphics mode gives real bitmaps,
 * so decoded sizes and pixel colours can be asserted.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.location.OnLocationUpdatedListener;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.activities.DrawingActivity;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SFileValue;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageInputViewsTest {

    @Rule
    public InputApp app = new InputApp();

    /**
     * The location test casts this result to SLocationValue, so a location value must also be an
     * SFileValue, or this cast would throw first.
     */
    private SFileValue sent(String controlId) {
        return (SFileValue) app.form().getValue().getValueByControlId(controlId);
    }

    @Test
    public void aSystemButtonTakesTheButtonThemeAndScaledText() {
        // A new SystemButton takes its text colour from the button theme and its size from the
        // config's initial text size through getFontSize. Pressing it sets a MULTIPLY filter with
        // the press colour on the current background state.
        SystemButton button = new SystemButton(app.main);
        AppTheme.ButtonTheme theme = SnappiiApplication.getConfig().getAppTheme().getButtonTheme();
        assertEquals(theme.getTextColor(), button.getCurrentTextColor());
        assertEquals(app.main.getFontSize(SnappiiApplication.getConfig().getInitTextSize()), button.getTextSize(), 0.01);
        CustomStateListDrawable background = (CustomStateListDrawable) button.getBackground();
        button.setPressed(true);
        assertEquals(new PorterDuffColorFilter(theme.getPressColor(), PorterDuff.Mode.MULTIPLY),
                background.getCurrent().getColorFilter());
    }

    /** Taps the photo field twice quickly and picks the n-th way to get a photo. */
    private IntentForResult photoBy(int option) {
        SImageInputView view = app.field("evidence-photo");
        // Counting the dialogs beforehand shows the two taps opened only one chooser. Options are
        // picked by index: the tests use 0 for the camera and 1 for the library.
        int dialogs = ShadowDialog.getShownDialogs().size();
        view.performClick();
        view.performClick();
        assertEquals("a second quick tap is ignored", dialogs + 1, ShadowDialog.getShownDialogs().size());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(option);
        return app.started();
    }

    @Test
    public void aTakenPhotoIsScaledToTheControlsResolutionIntoPictures() throws Exception {
        IntentForResult camera = photoBy(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Fakes a 3000x2000 capture for the camera request. After RESULT_OK the stored copy is
        // 1280 pixels wide, sits in a "pictures" folder, and the form reports user input.
        InputApp.takePhoto(camera, 3000, 2000);
        app.answer(camera, Activity.RESULT_OK, new Intent());

        File stored = new File(sent("evidence-photo").getPath());
        assertEquals("pictures", stored.getParentFile().getName());
        assertEquals(1280, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        assertTrue(app.form().hasUserInput());
    }

    @Test
    public void aPhotoPickedFromTheLibraryIsCopiedIntoPictures() throws Exception {
        // A 200x100 JPEG stands in for the library pick; its stored copy keeps the 200-pixel
        // width.
        File picked = new File(app.main.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IntentForResult library = photoBy(1);
        assertEquals(Intent.ACTION_PICK, library.intent.getAction());
        app.answer(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File stored = new File(sent("evidence-photo").getPath());
        assertEquals("pictures", stored.getParentFile().getName());
        assertEquals(200, BitmapFactory.decodeFile(stored.getPath()).getWidth());
    }

    @Test
    public void aDrawingFromThePadIsKeptAndARequiredFieldShowsItsState() {
        SImageInputView view = app.field("evidence-signature");
        // A required field exposes state_required in its drawable state, and disabling it sets a
        // colour filter.
        assertTrue(ArrayUtils.contains(view.getDrawableState(), R.attr.state_required));
        view.setEnabled(false);
        assertNotNull(view.getColorFilter());
        view.setEnabled(true);
        view.performClick();
        IntentForResult request = app.started();
        // The pad's request carries the brush colour as the "brush_color" extra.
        assertEquals(Color.BLACK, request.intent.getIntExtra("brush_color", 0));
        DrawingActivity pad = Robolectric.buildActivity(DrawingActivity.class, request.intent).setup().get();
        View canvas = ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        // A touch down at (10,10) and up at (50,50) draws a diagonal stroke. After the done item,
        // the pad's result is forwarded to the field. Pixel (30,30) lies on the stroke and is
        // black; (5,40) lies off it and is white.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        pad.onOptionsItemSelected(new RoboMenuItem(DrawingActivity.MENU_DONE));
        app.answer(request, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());

        Bitmap drawn = BitmapFactory.decodeFile(sent("evidence-signature").getPath());
        assertEquals(Color.BLACK, drawn.getPixel(30, 30));
        assertEquals(Color.WHITE, drawn.getPixel(5, 40));
    }

    @Test
    public void aScannedCodeIsDrawnConfirmedAndKept() {
        SCodeInputView view = app.field("evidence-code");
        view.performClick();
        IntentForResult scanner = app.started();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // The scanner returns its text and format as extras. A dialog shows the text, and OK keeps
        // it as the field's value along with an image file.
        app.answer(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "TAG-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("TAG-42", ((TextView) dialog.findViewById(R.id.contents_text_view)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();

        assertEquals("TAG-42", sent("evidence-code").getTextValue());
        assertTrue(new File(sent("evidence-code").getPath()).isFile());
    }

    @Test
    public void aCodeThatCantBeDrawnOffersARetry() {
        SCodeInputView view = app.field("evidence-code");
        view.performClick();
        // "not digits" cannot be drawn as EAN_13, so an alert offers a retry; its positive button
        // starts the scanner again, and the field stays empty.
        app.answer(app.started(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not digits").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InputApp.idle(0);
        assertNotNull("the scanner again", app.started());
        assertTrue(view.getValue().isEmpty());
    }

    @Test
    public void aRecordedVideoIsCopiedUnderTheControlsName() throws Exception {
        // The copy is renamed to the control id with the recording's .mp4 extension, placed in a
        // "media" folder, and keeps identical bytes.
        File recorded = new File(app.main.getCacheDir(), "VID_1.mp4");
        Files.write(recorded.toPath(), new byte[]{1, 2, 3});
        app.<SVideoInputView>field("evidence-video").performClick();
        IntentForResult recorder = app.started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.intent.getAction());
        app.answer(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));

        File copy = new File(sent("evidence-video").getPath());
        assertEquals("evidence-video.mp4", copy.getName());
        assertEquals("media", copy.getParentFile().getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aVideoThatCantBeCopiedLeavesTheFieldEmpty() {
        app.<SVideoInputView>field("evidence-video").performClick();
        // The URI points at a file that does not exist, so the copy fails and the field holds an
        // empty value rather than a path.
        app.answer(app.started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.main.getCacheDir(), "gone.mp4"))));
        assertTrue(sent("evidence-video").isEmpty());
    }

    @Test
    public void aPickedLocationIsKeptAndThePickerReopensOnIt() {
        SLocationInputView view = app.field("evidence-location");
        view.performClick();
        IntentForResult request = app.started();
        // Without a position it asks for a fix, which fails here (no Play services): the picker takes the error.
        java.util.List<Throwable> unhandled = new java.util.ArrayList<>();
        // Collects errors that RxJava could not deliver anywhere; the finally block resets the
        // handler so it does not carry into other tests. An empty list means the picker handled
        // the failed fix itself.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        LocationInActivity picker;
        try {
            picker = Robolectric.buildActivity(LocationInActivity.class, request.intent).setup().get();
        } finally {
            RxJavaPlugins.reset();
        }
        assertTrue(unhandled.toString(), unhandled.isEmpty());
        // The done item is present even without a fix, and back cancels with RESULT_CANCELED.
        assertNotNull(shadowOf(picker).getOptionsMenu().findItem(R.id.menu_done));
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        // buildIntentResult packs the position, map type and map image URI the way the picker
        // returns them; the field keeps the latitude and the image path.
        app.answer(request, Activity.RESULT_OK, LocationInActivity.buildIntentResult(new LatLng(51.5, -0.12),
                GoogleMap.MAP_TYPE_SATELLITE, Uri.parse("file:///map.jpg")));
        SLocationValue picked = (SLocationValue) sent("evidence-location");
        assertEquals(51.5, picked.getLatitude(), 0);
        assertEquals("file:///map.jpg", picked.getPath());
        InputApp.idle(600);
        view.performClick();
        // The reopened picker receives the kept longitude and map type as extras.
        Intent again = app.started().intent;
        assertEquals(-0.12, again.getDoubleExtra("longitude", 0), 0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.getIntExtra("mapType", -1));
    }

    @Test
    public void anEmptyDefaultLocationTakesTheDevicesFixAndStaysEmptyWithoutOne() throws Exception {
        SLocationInputView view = app.field("evidence-location");
        // An empty value flagged as default asks for the device's position; with no fix known yet,
        // the field stays empty.
        SLocationValue byDefault = SLocationValue.createEmpty();
        byDefault.setDefault(true);
        view.setValue(byDefault);
        assertTrue("no fix yet", view.isEmpty());

        Location fix = new Location("fused");
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        ((OnLocationUpdatedListener) SnappiiApplication.getInstance().getLocationStrategy()).onLocationUpdated(fix);
        view.setValue(byDefault);
        assertEquals(40.7, view.getValue().getLatitude(), 0);
        assertTrue(view.getValue().getPath().contains("40.7"));
        Bitmap map = BitmapFactory.decodeStream(new URL(view.getValue().getPath()).openStream());
        assertEquals(600, map.getWidth());
        assertEquals(300, map.getHeight());
    }
}
