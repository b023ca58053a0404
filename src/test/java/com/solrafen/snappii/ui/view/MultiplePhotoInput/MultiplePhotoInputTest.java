package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.ui.view.InputHostActivity;
import com.solrafen.snappii.ui.view.InputTestApp;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.values.SPhotoSetValue;

import org.junit.After;
import org.junit.Before;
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


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiplePhotoInputTest {

    private InputTestApp app;
    private InputHostActivity host;
    private MultiplePhotoView view;

    @Before
    public void setUp() throws Exception {
        app = new InputTestApp();
        host = InputTestApp.host();
        view = host.show(MultiplePhotoView.createView(host, app.<MultiplePhotoInput>control("evidence-photos")));
        SPhotoSetValue photos = new SPhotoSetValue("evidence-photos");
        photos.setData(Arrays.asList(new SPhotoSetValue.PhotoItem("/old/1.jpg", null),
                new SPhotoSetValue.PhotoItem("/old/2.jpg", null)));
        view.setValue(photos);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** Taps the add button and picks the n-th way to add photos. */
    private void addPhotosBy(int action) {
        ((ViewGroup) view.getChildAt(1)).getChildAt(0).performClick();
        ListView actions = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(3, actions.getCount());
        shadowOf(actions).performItemClick(action);
        InputTestApp.idle(0);
    }

    private static List<String> urls(SPhotoSetValue value) {
        List<String> urls = new ArrayList<>();
        for (SPhotoSetValue.PhotoItem item : value.getData()) {
            urls.add(new File(item.getUrl()).getName());
        }
        return urls;
    }

    @Test
    public void aPhotoFromTheCameraIsScaledAndGoesFirst() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> inputs = new ArrayList<>();
        view.setUserInputListener(() -> inputs.add("photos"));

        addPhotosBy(0);

        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        SBundle bundle = ActivityResultBus.getInstance().getData(camera.requestCode);
        File shot = new File(bundle.getBundle().getString("pathCameraKey"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        bundle.setResultCode(Activity.RESULT_OK);
        bundle.setData(new Intent());
        assertTrue(view.onActivityResult(bundle));

        SPhotoSetValue value = view.getValue();
        assertEquals(3, value.getData().size());
        assertEquals(Arrays.asList("1.jpg", "2.jpg"), urls(value).subList(1, 3));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(value.getData().get(0).getUrl(), bounds);
        assertEquals(1920, bounds.outWidth);
        assertEquals(Arrays.asList("photos"), inputs);
    }

    @Test
    public void aRefusedCameraPermissionIsExplained() {
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        addPhotosBy(0);
        int requestCode = shadowOf(host).getLastRequestedPermission().requestCode;
        host.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        shadowOf(host).getNextStartedActivityForResult();  // the permission prompt
        assertEquals("no camera", null, shadowOf(host).getNextStartedActivityForResult());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("permission"));
    }

    @Test
    public void theAlbumOpensAtTheTappedPhotoAndItsRemovalsComeBack() {
        InputTestApp.idle(0);
        ((ViewGroup) view.getChildAt(0)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult album = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(1, album.intent.getIntExtra("KEY_POSITION", -1));
        assertTrue(album.intent.getBooleanExtra("removing_enabled", false));

        PhotoAlbumActivity albumScreen = Robolectric.buildActivity(PhotoAlbumActivity.class, album.intent).setup().get();
        MenuItem remove = new RoboMenuItem(R.id.menu_photo_remove);
        albumScreen.onOptionsItemSelected(remove);
        albumScreen.onBackPressed();
        Intent returned = shadowOf(albumScreen).getResultIntent();

        SBundle bundle = ActivityResultBus.getInstance().getData(album.requestCode);
        bundle.setResultCode(shadowOf(albumScreen).getResultCode());
        bundle.setData(returned);
        view.onActivityResult(bundle);
        assertEquals(Arrays.asList("1.jpg"), urls(view.getValue()));
    }
}
