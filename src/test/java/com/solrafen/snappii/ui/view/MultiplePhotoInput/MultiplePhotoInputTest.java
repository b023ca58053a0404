/*
 * Exercises the multiple-photo field "evidence-photos" of the sample form through the InputApp
 * rule, which starts the app and exposes its main activity. setUp seeds the field with two stored
 * photos, 1.jpg and 2.jpg, so a test can tell added photos from old ones by position and file
 * name. Each test taps into the field and catches the activity or dialog it starts. It then
 * answers the way the device would through app.answer and checks the field's value.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.ui.view.InputApp;
import com.solrafen.snappii.values.SPhotoSetValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * Native graphics mode makes Bitmap compress and decode work on real pixels, which the camera test
 * needs to read back the scaled width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiplePhotoInputTest {

    /**
     * InputApp's setup drains every activity the launch started for a result, so app.started() in
     * a test returns only what the field started.
     */
    @Rule
    public InputApp app = new InputApp();
    private MultiplePhotoView view;
    private Activity host;

    @Before
    public void setUp() {
        host = app.main;
        view = app.field("evidence-photos");
        SPhotoSetValue photos = new SPhotoSetValue("evidence-photos");
        // The items keep this order in the value, so once a new photo goes first they sit at
        // indexes 1 and 2.
        photos.setData(Arrays.asList(new SPhotoSetValue.PhotoItem("/old/1.jpg", null),
                new SPhotoSetValue.PhotoItem("/old/2.jpg", null)));
        view.setValue(photos);
    }

    /** Taps the add button and picks the n-th way to add photos. */
    private void addPhotosBy(int action) {
        ((ViewGroup) view.getChildAt(1)).getChildAt(0).performClick();
        // The add button opens a list with exactly three ways to add; the tests use index 0 for
        // the camera and index 2 for a picker answered with ClipData.
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(3, actions.getCount());
        shadowOf(actions).performItemClick(action);
        // Lets whatever the chosen action posts, such as a permission request or a started
        // activity, run before the test looks for it.
        InputApp.settle();
    }

    /**
     * Keeps only file names, since added photos land in app storage folders whose paths the tests
     * don't fix.
     */
    private static List<String> urls(SPhotoSetValue value) {
        List<String> urls = new ArrayList<>();
        for (SPhotoSetValue.PhotoItem item : value.getData()) {
            urls.add(new File(item.getUrl()).getName());
        }
        return urls;
    }

    @Test
    public void aPhotoFromTheCameraIsScaledAndGoesFirst() throws Exception {
        // With the permission already granted the camera starts at once, without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addPhotosBy(0);

        ShadowActivity.IntentForResult camera = app.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 4000 by 3000 JPEG is written where the capture intent's EXTRA_OUTPUT points, as a
        // camera would.
        InputApp.takePhoto(camera, 4000, 3000);
        app.answer(camera, Activity.RESULT_OK, new Intent());

        SPhotoSetValue value = view.getValue();
        assertEquals(3, value.getData().size());
        assertEquals(Arrays.asList("1.jpg", "2.jpg"), urls(value).subList(1, 3));
        // The 4000-pixel-wide capture comes back 1920 wide, so the field rescales large photos
        // before keeping them.
        assertEquals(1920, BitmapFactory.decodeFile(value.getData().get(0).getUrl()).getWidth());
        assertTrue(app.form().hasUserInput());
    }

    @Test
    public void cloudFilesThatCantBeReadAreLeftOutOfTheBatch() throws Exception {
        // Without this mapping the jpg extension has no MIME type here.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        File picked = new File(host.getCacheDir(), "site.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        addPhotosBy(2);
        Intent result = new Intent();
        // The first picked item points at gone.jpg, which is never written, beside the real
        // site.jpg added next.
        result.setClipData(new ClipData("photos", new String[]{"image/jpeg"}, new ClipData.Item(Uri.fromFile(new File(picked.getParent(), "gone.jpg")))));
        result.getClipData().addItem(new ClipData.Item(Uri.fromFile(picked)));
        app.answer(app.started(), Activity.RESULT_OK, result);
        // Two old photos plus only the readable site.jpg make three; waiting instead of asserting
        // at once lets the batch finish off the main thread.
        ContentApp.waitFor(() -> view.getValue().getData().size() == 3);
    }

    @Test
    public void aRefusedCameraPermissionIsExplained() {
        // The system then reports that a rationale should be shown, the branch that explains the
        // refusal.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        addPhotosBy(0);
        // Reuses the field's own request code so the denial is routed back to that request.
        int requestCode = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        InputApp.settle();

        shadowOf(host).getNextStartedActivityForResult();  // the permission prompt
        // Nothing was started after the denial, so the camera never opened.
        assertEquals("no camera", null, shadowOf(host).getNextStartedActivityForResult());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("permission"));
    }

    @Test
    public void theAlbumOpensAtTheTappedPhotoAndItsRemovalsComeBack() {
        // Runs tasks queued on the main looper during setup before the second photo of the first
        // row is tapped.
        InputApp.idle(0);
        ((ViewGroup) view.getChildAt(0)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult album = app.started();
        // Position 1 is the tapped second photo; -1 would mean the extra is missing.
        assertEquals(1, album.intent.getIntExtra("KEY_POSITION", -1));
        assertTrue(album.intent.getBooleanExtra("removing_enabled", false));

        // The album screen gets the very intent the field sent, so it opens on 2.jpg with removing
        // enabled.
        PhotoAlbumActivity albumScreen = Robolectric.buildActivity(PhotoAlbumActivity.class, album.intent).setup().get();
        MenuItem remove = new RoboMenuItem(R.id.menu_photo_remove);
        albumScreen.onOptionsItemSelected(remove);
        albumScreen.onBackPressed();
        // Pressing back is what makes the album set the result read here.
        Intent returned = shadowOf(albumScreen).getResultIntent();

        app.answer(album, shadowOf(albumScreen).getResultCode(), returned);
        // Only 1.jpg is left, so the album's removal reached the field's value.
        assertEquals(Arrays.asList("1.jpg"), urls(view.getValue()));
    }
}
