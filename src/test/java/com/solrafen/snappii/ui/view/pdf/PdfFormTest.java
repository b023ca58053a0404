/*
 * Drives the PDF tab of the running app in Robolectric against a local ApiServer rooted in a
 * temporary folder. Each test starts the server and the activity, switches to the PDF tab, finds
 * views by a depth-first search of the view tree, and waits with waitFor because the page and its
 * overlays load asynchronously. The tests check page rendering and overlay binders, text entry
 * into a field, deletion of a cached non-PDF file, and the photo and location flows through
 * activity results up to the stored submission. returnFrom imitates leaving for another activity
 * and coming back, so results arrive between stop and restart.
 */
package com.solrafen.snappii.ui.view.pdf;

import static com.solrafen.snappii.ContentApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.snappii.library.pdf.PdfPageView;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.pdf.binder.ClickableOverlayBinder;
import com.solrafen.snappii.ui.view.pdf.binder.ImageFileOverlayBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PdfFormTest {
    /**
     * Used both as the download address and as the cache key in cachedPdf, so tests can preset or
     * check the cached copy of this exact file.
     */
    private static final String URL = "http://127.0.0.1:8090/processor/files/inspection.pdf";

    /**
     * Gives each test a fresh root for the server; the submission test reads its output under this
     * root.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> controller;

    @Before
    public void start() throws Exception {
        // The server starts first, on the temporary root, so it is already running when the
        // activity launches below.
        server = AppStart.startServer(data.getRoot());
        // Granted to the application before launch, so the camera and location fields start their
        // activities without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = AppStart.start();
    }

    private void openPdfTab() {
        new TabChanger().changeTab("tab-pdf", controller.get());
        // The tab change posts work to the main looper; idling runs it so the PDF views exist
        // before the tests search for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File cachedPdf() {
        // Names the file the downloads cache keeps for URL; it need not exist yet.
        return InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(URL, 2);
    }

    @After
    public void close() {
        // The activity is torn down before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theTabShowsItsPdfPageWithAnOverlayPerPlacedInput() throws Exception {
        openPdfTab();
        SnappiiPdfFormView pdf = find(controller.get().getWindow().getDecorView(), SnappiiPdfFormView.class);
        PdfPageView page = find(pdf, PdfPageView.class);
        // The page renders in the background, so its width stays 0 until loading finishes.
        waitFor(() -> page.getPageWidth() > 0);
        assertEquals(612, page.getPageWidth());
        assertNotNull(pdf.getBinder("pdf-inspector"));
        assertNotNull(pdf.getBinder("pdf-passed"));
        assertTrue(pdf.getBinder("pdf-place") instanceof ImageFileOverlayBinder);
        assertTrue(cachedPdf().exists());
        // the empty location shows the location placeholder over the page
        ImageView placeholder = find(pdf, ImageView.class, page);
        assertNotNull(placeholder.getDrawable());
        // loading the page again (its progress shown on the main thread) shows it anew
        Drawable shown = page.getDrawable();
        pdf.loadPage(URL, 0);
        waitFor(() -> page.getDrawable() != shown);
    }

    @Test
    public void textTypedOnThePageIsTheFieldsValue() throws Exception {
        openPdfTab();
        SnappiiPdfFormView pdf = find(controller.get().getWindow().getDecorView(), SnappiiPdfFormView.class);
        // The text overlay is added after the page loads, so wait until an EditText exists before
        // typing.
        waitFor(() -> find(pdf, EditText.class) != null);
        find(pdf, EditText.class).setText("Ann Lee");
        // The binder for field id "pdf-inspector" exposes the form view, whose value must follow
        // the typed text.
        SView<?> field = ((ClickableOverlayBinder<?>) pdf.getBinder("pdf-inspector")).getFormView();
        assertEquals("Ann Lee", field.getValue().getTextValue());
    }

    @Test
    public void aCachedFileThatIsNoPdfIsDeletedSoTheNextOpeningDownloadsIt() throws Exception {
        // The cache file is filled with non-PDF bytes before the tab opens, so the viewer finds it
        // instead of downloading.
        Files.write(cachedPdf().toPath(), "<html>".getBytes());
        openPdfTab();
        waitFor(() -> "Can't show PDF file".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cachedPdf().exists());
    }

    @Test
    public void aPhotoFieldTakesTheCamerasPhotoAndALocationFieldThePickedAddress() throws Exception {
        openPdfTab();
        TabBottomAppActivity activity = controller.get();
        PdfViewer viewer = find(activity.getWindow().getDecorView(), PdfViewer.class);

        findByDescription(viewer, "Site photo").performClick();
        // Idling lets the click start the camera activity, which the shadow records for the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT names the file the app expects the photo in; its last path segment locates
        // that file in the app's pictures storage.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = InternalStorageProvider.getInstance().getAppStorage().pictures().newFile(output.getLastPathSegment());
        assertTrue(shot.getName().startsWith("pdf-site_"));
        // Writes a real JPEG where the camera would, before the result is returned.
        writePhoto(shot);
        returnFrom(camera, Activity.RESULT_OK, null);
        // Field 1 is filled once the app has prepared its own copy of the photo, named with a
        // "pdf_" prefix.
        waitFor(() -> viewer.getValue() != null && viewer.getValue().getPdfFormFields().containsKey(1));
        File prepared = new File(viewer.getValue().getPdfFormFields().get(1));
        assertTrue(prepared.getName().startsWith("pdf_") && prepared.exists());

        findByDescription(viewer, "Site address").performClick();
        // Array holder so the lambda can assign it; each poll takes the next started activity and
        // skips any that is not the location picker.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(LocationInActivity.class.getName())) {
                picker[0] = next;
            }
            return picker[0] != null;
        });
        // Builds the picker's result intent and adds an address; field 2 then stores the address
        // as value with the position and map image as additional values, as the expected JSON
        // shows.
        Intent picked = LocationInActivity.buildIntentResult(new LatLng(51.5, -0.12), GoogleMap.MAP_TYPE_NORMAL,
                Uri.parse("file:///maps/1.png"));
        picked.putExtra("address", "1 Main St");
        returnFrom(picker[0], Activity.RESULT_OK, picked);
        waitFor(() -> viewer.getValue().getPdfFormFields().containsKey(2));
        assertEquals("{\"value\":\"1 Main St\",\"additionalValues\":{\"location\":\"51.5, -0.12\",\"map_image\":\"file:///maps/1.png\"}}",
                viewer.getValue().getPdfFormFields().get(2));

        // Submit: the fields go by their ids, the photo as a file stored beside the submission.
        FormFragment fragment = (FormFragment) activity.getFragmentManager().findFragmentByTag("mainFragment");
        // onPrepareOptionsMenu fills the menu so that the item with id 101 can be found and
        // selected as the submit action.
        RoboMenu menu = new RoboMenu(activity);
        fragment.onPrepareOptionsMenu(menu);
        fragment.onOptionsItemSelected(menu.findItem(101));
        File sent = new File(data.getRoot(), "submissions/1001/1.json");
        // Submission is asynchronous; the JSON file appears when it completes.
        waitFor(sent::exists);
        String json = new String(Files.readAllBytes(sent.toPath()));
        // Field values are nested under "pdf-site" by field number, the photo by its file name and
        // the location as an escaped JSON string.
        assertTrue(json, json.contains("\"pdf-site\":{\"1\":\"" + prepared.getName() + "\",\"2\":\"{\\\"value\\\":\\\"1 Main St"));
        assertTrue(new File(data.getRoot(), "submissions/1001/1/" + prepared.getName()).isFile());
    }

    /** The other activity returns: its result arrives and the main screen resumes. */
    private void returnFrom(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        // Pausing and stopping before the result arrives matches the lifecycle of returning from
        // another activity; idling afterwards runs work posted on resume.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started.intent, resultCode, data);
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writePhoto(File file) throws Exception {
        // A 40×30 bitmap compressed as JPEG at quality 90 gives a decodable photo file.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Pre-order depth-first search: the view itself first, then each child in order; the first
     * match wins and null means none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, View except) {
        // except only skips that one instance as a match; if it is a ViewGroup its children are
        // still searched.
        if (type.isInstance(view) && view != except) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, except);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByDescription(View view, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose content description contains the text, ignoring case.
        view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view matches, which fails the test.
        return found.get(0);
    }
}
