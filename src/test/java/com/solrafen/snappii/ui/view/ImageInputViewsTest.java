package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.drawable.CustomStateListDrawable;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SVideoValue;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageInputViewsTest {

    private InputTestApp app;
    private InputHostActivity host;
    private final List<SView> taps = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new InputTestApp();
        host = InputTestApp.host();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private static SBundle result(String controlId, Intent data) {
        SBundle bundle = new SBundle(controlId);
        bundle.setResultCode(Activity.RESULT_OK);
        bundle.setData(data);
        return bundle;
    }

    @Test
    public void aSystemButtonTakesTheButtonThemeAndScaledText() {
        SystemButton button = host.show(new SystemButton(host));
        AppTheme.ButtonTheme theme = app.config.getAppTheme().getButtonTheme();
        assertEquals(theme.getTextColor(), button.getCurrentTextColor());
        assertEquals(host.getFontSize(app.config.getInitTextSize()), button.getTextSize(), 0.01);

        CustomStateListDrawable background = (CustomStateListDrawable) button.getBackground();
        button.setPressed(true);
        assertEquals(new PorterDuffColorFilter(theme.getPressColor(), PorterDuff.Mode.MULTIPLY),
                background.getCurrent().getColorFilter());
        button.setPressed(false);
        assertEquals(new PorterDuffColorFilter(theme.getBackgroundColor(), PorterDuff.Mode.MULTIPLY),
                background.getCurrent().getColorFilter());
    }

    @Test
    public void anImageInputShowsTheRequiredStateGreysWhenDisabledAndTakesOneOfTwoQuickTaps() {
        SImageInputView view = host.show(SImageInputView.createView(host, app.control("evidence-photo")));
        view.setSButtonClickListener(taps::add);
        view.setRequired(true);
        assertTrue(ArrayUtils.contains(view.getDrawableState(), R.attr.state_required));

        view.performClick();
        view.performClick();
        assertEquals(1, taps.size());

        view.setEnabled(false);
        assertNotNull(view.getColorFilter());
        view.setEnabled(true);
        assertNull(view.getColorFilter());
    }

    @Test
    public void aScannedCodeIsDrawnConfirmedAndKept() {
        SCodeInputView view = host.show(SCodeInputView.createView(host, app.control("evidence-code")));
        view.setValue(SCodeValue.createEmpty());
        view.setSButtonClickListener(taps::add);
        view.performClick();
        assertEquals("an empty code opens the scanner", 1, taps.size());

        assertTrue(view.onActivityResult(result("evidence-code",
                new Intent().putExtra("SCAN_RESULT", "TAG-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))));
        InputTestApp.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("TAG-42", ((TextView) dialog.findViewById(R.id.contents_text_view)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();

        assertEquals("TAG-42", view.getValue().getTextValue());
        assertTrue(new File(view.getValue().getPath()).isFile());
    }

    @Test
    public void aCodeThatCantBeDrawnOffersARetry() {
        SCodeInputView view = host.show(SCodeInputView.createView(host, app.control("evidence-code")));
        view.setValue(SCodeValue.createEmpty());
        view.setSButtonClickListener(taps::add);
        view.onActivityResult(result("evidence-code",
                new Intent().putExtra("SCAN_RESULT", "not digits").putExtra("SCAN_RESULT_FORMAT", "EAN_13")));
        InputTestApp.idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        InputTestApp.idle(0);
        assertEquals(1, taps.size());
        assertTrue(view.getValue().isEmpty());
    }

    @Test
    public void aTakenPhotoIsScaledToTheControlsResolutionIntoPictures() throws Exception {
        File shot = new File(host.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SImageInputView view = host.show(SImageInputView.createView(host, app.control("evidence-photo")));
        List<String> inputs = new ArrayList<>();
        view.setUserInputListener(() -> inputs.add("photo"));
        SBundle bundle = result("evidence-photo", new Intent());
        bundle.getBundle().putString("activityResultType", "takePhotoOption");
        bundle.getBundle().putString("output", shot.getAbsolutePath());
        assertTrue(view.onActivityResult(bundle));

        File stored = new File(view.getValue().getPath());
        assertEquals("pictures", stored.getParentFile().getName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(1, inputs.size());
    }

    @Test
    public void aDrawingIsKeptWithItsBrush() {
        SImageInputView view = SImageInputView.createView(host, app.control("evidence-signature"));
        SBundle bundle = result("evidence-signature", new Intent().putExtra("image_uri", "/data/drawing.png")
                .putExtra("stroke_width", 4f).putExtra("brush_color", Color.RED));
        bundle.getBundle().putString("activityResultType", "drawPhotoOption");
        view.onActivityResult(bundle);
        assertEquals("/data/drawing.png", view.getValue().getPath());

        SImageInputView again = SImageInputView.createView(host, app.control("evidence-signature"));
        again.loadState(view.getState());
        assertEquals(4f, again.getBrushSize(), 0);
        assertEquals(Color.RED, again.getBrushColor());
        again.clear();
        assertEquals(Color.BLACK, again.getBrushColor());
        assertTrue(again.getValue().isEmpty());
    }

    @Test
    public void aRecordedVideoIsCopiedUnderTheControlsName() throws Exception {
        File recorded = new File(host.getCacheDir(), "VID_1.mp4");
        Files.write(recorded.toPath(), new byte[]{1, 2, 3});
        SVideoInputView view = host.show(SVideoInputView.createView(host, app.control("evidence-video")));
        view.setValue(new SVideoValue("evidence-video"));
        view.onActivityResult(result("evidence-video", new Intent().setData(Uri.fromFile(recorded))));

        File copy = new File(view.getValue().getPath());
        assertEquals("evidence-video.mp4", copy.getName());
        assertEquals("media", copy.getParentFile().getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertFalse(view.getValue().isEmpty());
    }

    @Test
    public void aPickedLocationAndTheDeviceLocationFillTheLocationInput() {
        SLocationInputView view = host.show(SLocationInputView.createView(host, app.control("evidence-location")));
        SLocationValue byDefault = SLocationValue.createEmpty();
        byDefault.setDefault(true);
        view.setValue(byDefault);
        assertEquals(40.7, view.getValue().getLatitude(), 0);
        assertTrue(view.getValue().getPath().contains("40.7"));
        assertFalse(view.isEmpty());

        view.onActivityResult(result("evidence-location", new Intent().putExtra("latitude", 51.5)
                .putExtra("longitude", -0.12).putExtra("address", "London").putExtra("file", "file:///map.jpg")
                .putExtra("mapType", 2)));
        SLocationValue picked = view.getValue();
        assertEquals(51.5, picked.getLatitude(), 0);
        assertEquals("London", picked.getDescription());
        assertEquals("file:///map.jpg", picked.getPath());
        assertEquals(2, view.getMapType());
        assertFalse(picked.isDefault());
    }
}
