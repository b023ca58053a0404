/*
 * Fills a PDF form image field from a photo taken with the system camera. The constructor reserves
 * a JPEG file in the app's picture storage, named from the parent control id and the current time.
 * run calls the superclass run and then requests CAMERA permission. When permission is granted,
 * ACTION_IMAGE_CAPTURE is launched with a FileProvider URI for that file, under a request code
 * from ActivityResultBus keyed by an SBundle that holds the file URI, the result type "photo" and
 * the field id. setExternalValue takes a string link, wraps it with coverNotUploadedLink for
 * LINK_TYPE, and reports the result of PdfViewer.prepareImage.
 */
package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import snappii.store2phone.com.permissiondispatcher.PermissionDialog;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

import timber.log.Timber;

public class SetPhotoValueAction extends SetValueFromActivityAction {

    public static final int LINK_TYPE = 0;
    public static final int PHOTO_TYPE = 1;
    /**
     * Created once per action instance, so every capture launched from the same instance targets
     * the same file.
     */
    private final File resultFile;
    private int type;

    public SetPhotoValueAction(Context context, String parentControlId, String controlId, PdfField pdfField, int type) {
        super(context, controlId, pdfField, parentControlId);
        this.type = type;
        // The name is the parent control id, an underscore, the current time in milliseconds and
        // ".jpg", e.g. "ctl" at 123456 ms gives "ctl_123456.jpg".
        this.resultFile = InternalStorageProvider
                .getInstance()
                .getAppStorage()
                .pictures()
                .newFile(getParentControlId() + "_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public int getIcon() {
        int res;
        switch (type) {
            case LINK_TYPE:
                res = R.drawable.photo_link;
                break;
            case PHOTO_TYPE:
                res = R.drawable.camera;
                break;
            default:
                // Unknown types show the camera icon, the same as PHOTO_TYPE.
                res = R.drawable.camera;
                break;
        }
        return res;
    }

    @Override
    public void setExternalValue(Object value) {
        // Any failure, whether a non-String value, a link conversion error or an exception from
        // prepareImage, is only logged, and no value is reported.
        try {
            String link = (String) value;
            if (type == LINK_TYPE) {
                link = PdfViewer.coverNotUploadedLink((String) value);
            } else if (type == PHOTO_TYPE) {
                // PHOTO_TYPE, like any unlisted type, uses the string unchanged.
                link = (String) value;
            }
            notifyValueChanged(PdfViewer.prepareImage(link, getContext()));

        } catch (Exception e) {
            Timber.e(e);
        }

    }

    @Override
    public void run() {
        super.run();
        startPhotoActivity();
    }

    public File getResultFile() {
        return resultFile;
    }

    private void startPhotoActivity() {
        new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext())
                .requestPermissionResultEach(Manifest.permission.CAMERA)
                .subscribe(result -> {
                    // If CAMERA is not declared in the manifest, a toast is the only outcome.
                    if (!result.isContainsInManifest()) {
                        Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (result.isGranted()) {
                            startIntent();
                        } else {
                            // On denial the explanation dialog appears only when the system
                            // reports that a rationale should be shown; otherwise nothing happens.
                            if (RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA)) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    private void startIntent() {
        SBundle bundle = new SBundle(getParentControlId());
        int requestId = ActivityResultBus.getInstance().generateRequestCode(bundle);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("fieldId", getItemOptions().fieldId);
        // The camera app gets a FileProvider content URI with a URI grant on the intent.
        Uri outputUri = FileUtils.convertUriForFileProvider(getContext(), getResultFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        FileUtils.grantUriPermissionForFileProvider(getContext(), outputUri, intent);
        bundle.getBundle().putString(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getResultFile()).toString());
        bundle.getBundle().putString("activityResultType", "photo");
        bundle.getBundle().putInt("fieldId", getItemOptions().fieldId);
        getActivityStarter().startActivityForResult(intent, requestId);
    }

    private void doShowRationale() {
        // The dialog offers Settings and Cancel buttons whose labels come from localized strings,
        // with English fallbacks.
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build().showExplanation();
    }
}
