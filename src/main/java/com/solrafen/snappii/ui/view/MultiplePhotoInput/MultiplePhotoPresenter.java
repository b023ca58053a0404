/*
 * Drives a multiple-photo input control. It builds the add-photo menu from the control's flags and
 * sends the choice through a permission check to the camera or library, or straight to cloud
 * storage; it can also open the full-screen album. Each launch registers an SBundle with
 * ActivityResultBus that holds the control id and a result action, and onActivityResult uses these
 * to call one handler per action. New photos may be compressed, or copied from cloud URIs, on an
 * io thread, and are then put at the front of the value. setValue stores a clone, updates the
 * required state and thumbnails, and notifies the SViewListener; changes made by the user also
 * notify the UserInputListener.
 */
package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.collect.Lists;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.imageloader.Photo;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.zhihu.matisse.Matisse;

import id.zelory.compressor.Compressor;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

import timber.log.Timber;

public class MultiplePhotoPresenter implements MultiplePhotoContract.Presenter {
    private final MultiplePhotoInput control;
    private final MultiplePhotoContract.View viewContract;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private SViewListener sViewListener;
    private UserInputListener userInputListener;
    private SPhotoSetValue value;
    /**
     * Holds the choice from actionChosen across the asynchronous permission check, until
     * processPermissionReport reads it.
     */
    private String chosenAction = "actionNone";

    /**
     * The view gets its presenter before the fields are assigned, so the view must not call back
     * into the presenter during setPresenter.
     */
    public MultiplePhotoPresenter(MultiplePhotoInput control, MultiplePhotoContract.View viewContract) {
        viewContract.setPresenter(this);
        this.control = control;
        this.viewContract = viewContract;
    }

    /**
     * Scales the theme's padding by scaleFactor and truncates to int: a left padding of 9 at scale
     * 1.5 gives 13. viewContract.init() runs last, after the drawable factory, mode and padding
     * are set.
     */
    public void init(AppTheme appTheme, double scaleFactor) {
        InputTheme inputTheme = appTheme.getInputThemeByName(control.getInputThemeName());
        DrawableFactoryImpl drawableFactory = new DrawableFactoryImpl(scaleFactor, inputTheme);
        this.viewContract.setDrawableFactory(drawableFactory);
        // 1 = edit mode, 0 = show mode
        int viewMode = !control.isReadOnly() ? 1 : 0;
        viewContract.setViewMode(viewMode);
        viewContract.setPadding((int) (inputTheme.getPadding().getLeft() * scaleFactor),
                (int) (inputTheme.getPadding().getTop() * scaleFactor),
                (int) (inputTheme.getPadding().getRight() * scaleFactor),
                (int) (inputTheme.getPadding().getBottom() * scaleFactor));
        viewContract.init();
    }

    @Override
    public void addNewPhotoItem() {
        List<MultiplePhotoContract.SelectionItems> items = new ArrayList<>();
        if (control.isAllowTakePhoto()) {
            String takePhotoItemText = Utils.getLocalString("takePhotoOption", "Take a Photo");
            items.add(new MultiplePhotoContract.SelectionItems(takePhotoItemText, "actionCamera"));
        }
        if (control.isAllowChooseFromLibrary()) {
            String chooseLibraryItemText = Utils.getLocalString("chooseLibraryOption", "Choose from library");
            items.add(new MultiplePhotoContract.SelectionItems(chooseLibraryItemText, "actionLibrary"));
            items.add(new MultiplePhotoContract.SelectionItems("From cloud storage", "actionCloud"));
        }
        if (items.isEmpty()) {
            return;
        }

        // For example, with only taking photos allowed the list holds just "actionCamera", which
        // goes straight to actionChosen.
        if (items.size() == 1) {
            actionChosen(items.get(0).id);
            return;
        }

        viewContract.showActionDialog(items);
    }

    @Override
    public void showPhotoItemInFullScreen(int position) {
        SBundle sbundle = new SBundle(control.getControlId());
        sbundle.getBundle().putString("multiplePhotoResultAction", "actionAlbum");
        // The "actionAlbum" action sends the album's result to processAlbumResult.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sbundle);
        // Needs setValue to have run first so value is not null, and the cast needs the value's
        // list to be an ArrayList.
        ArrayList<SPhotoSetValue.PhotoItem> data = (ArrayList<SPhotoSetValue.PhotoItem>) getValue().getData();

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POSITION", position);
        bundle.putSerializable("KEY_IMAGES", data);
        bundle.putBoolean("sharing_enabled", control.hasSharePermission());
        bundle.putBoolean("removing_enabled", control.hasDeletePermission());
        bundle.putBoolean("editing_enabled", control.hasEditPermission());
        viewContract.showAlbum(requestCode, bundle);
    }

    @Override
    public void actionChosen(String actionId) {
        switch (actionId) {
            case "actionCamera":
                chosenAction = "actionCamera";
                viewContract.checkPermissions(Manifest.permission.CAMERA);
                break;
            case "actionLibrary":
                chosenAction = "actionLibrary";
                viewContract.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "actionCloud":
                chosenAction = "actionCloud";
                openCloud();
                chosenAction = "actionNone";
                break;
            default:
                chosenAction = "actionNone";
                break;
        }
    }

    /**
     * The output path goes into the bundle because the camera result is read back from
     * "pathCameraKey" in processCameraResult.
     */
    private void openCamera() {
        File output = getImageFile();
        SBundle sBundle = new SBundle(getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionCamera");
        sBundle.getBundle().putString("pathCameraKey", output.getAbsolutePath());

        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openCamera(requestCode, output);
    }

    private File getImageFile() {
        // The name is the current time in milliseconds and a random id, so two files made in the
        // same millisecond get names of their own.
        return InternalStorageProvider.getInstance().getAppStorage().photos().newFile(System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
    }

    private void openLibrary() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionLibrary");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openLibrary(requestCode);
    }

    private void openCloud() {
        SBundle sBundle = new SBundle(control.getControlId());
        sBundle.getBundle().putString("multiplePhotoResultAction", "actionCloud");
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        viewContract.openCloud(requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        int resultCode = bundle.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }

        if (!getControlId().equals(bundle.getControlId())) {
            return false;
        }

        String action = bundle.getBundle().getString("multiplePhotoResultAction", "");
        switch (action) {
            case "actionCamera":
                processCameraResult(bundle);
                break;
            case "actionLibrary":
                processLibraryResult(bundle);
                break;
            case "actionAlbum":
                processAlbumResult(bundle);
                break;
            case "actionCloud":
                processCloudResult(bundle);
                break;
        }
        return true;
    }

    @Override
    public void processPermissionReport(PermissionsReport report) {
        if (!report.isAllPermissionsContainsInManifest()) {
            viewContract.showError(R.string.permissionsErrorMessage);
            return;
        }
        if (report.isAllPermissionsGranted()) {
            switch (chosenAction) {
                case "actionCamera":
                    openCamera();
                    break;
                case "actionLibrary":
                    openLibrary();
                    break;
            }
        } else {
            for (String permission : report.getDangerousPermissionName()) {
                if (viewContract.checkNeedShowingRationale(permission)) {
                    viewContract.showRationaleForPermission();
                    break;
                }
            }
        }
    }

    /**
     * True only for a required control whose value is null or fails the empty validation, meaning
     * a non-zero status.
     */
    private boolean needRequiredState() {
        if (!control.isRequired()) {
            return false;
        }

        return getValue() == null || ValidationsFactory.empty().validate(getValue()).getStatus() != 0;
    }

    private void processCameraResult(SBundle bundle) {
        String path = bundle.getBundle().getString("pathCameraKey");
        // A missing path means the output location did not come back with the result.
        if (path == null) {
            showLoadImageError();
            return;
        }
        processingPhotosFromResult(Lists.newArrayList(path));
    }

    private void processLibraryResult(SBundle bundle) {
        List<String> paths = Matisse.obtainPathResult(bundle.getData());
        if (paths == null) {
            showLoadImageError();
            return;
        }
        processingPhotosFromResult(paths);
    }

    private void showLoadImageError() {
        viewContract.showError("Image failed to load");
    }

    private void processingPhotosFromResult(List<String> paths) {
        // Resolution 0 keeps the photos as they are. A setting of 2 maps to 1280, so each photo is
        // first compressed to at most that size.
        int resolution = getResolutionInPx(control.getResolution());
        if (resolution == 0) {
            addPhotos(paths);
        } else {
            compressPhoto(paths, resolution);
        }

    }

    /**
     * Items go in at index 0 in the order given, so new photos appear before the existing ones.
     * setResult then notifies both listeners.
     */
    private void addPhotos(List<String> paths) {
        List<SPhotoSetValue.PhotoItem> photoItems = new ArrayList<>();
        for (String path : paths) {
            photoItems.add(new SPhotoSetValue.PhotoItem(path, null));
        }
        SPhotoSetValue photoSetValue = getValue();
        photoSetValue.addAll(0, photoItems);
        setResult(photoSetValue);
    }

    /**
     * The IOException is wrapped with Exceptions.propagate so that it reaches onError. One failed
     * file fails the whole batch, and no photos are added. Because of subscribeOn(io), the
     * compression runs off the main thread, while the result arrives on the main thread.
     */
    private void compressPhoto(List<String> paths, final int resolution) {
        viewContract.showLoading();
        Observable.fromIterable(paths)
                .map(path -> {
                    try {
                        return compress(path, resolution);
                    } catch (IOException e) {
                        throw Exceptions.propagate(e);
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CustomSingleObserver());
    }

    /**
     * Writes into a new file in app storage and leaves the source image untouched; returns the
     * path of the compressed copy.
     */
    private String compress(String imagePath, int resolution) throws IOException {
        File file = getImageFile();
        final File image = new File(imagePath);
        return new Compressor().setMaxSize(resolution).compressToFile(image, file).getAbsolutePath();
    }

    /**
     * A multi-select result comes as ClipData; otherwise a single URI is read from getData.
     */
    private void processCloudResult(SBundle bundle) {
        final Intent data = bundle.getData();
        List<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) {
            int itemCount = data.getClipData().getItemCount();
            for (int i = 0; i < itemCount; i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            showLoadImageError();
            return;
        }
        // With resolution 0 the copied paths are added as they are.
        final int resolution = getResolutionInPx(control.getResolution());


        viewContract.showLoading();
        // URIs whose MIME type is not an image are dropped. If all of them are dropped or fail to
        // copy, toList yields an empty list and addPhotos adds nothing.
        Observable.fromIterable(uris)
                .filter(uri -> FileUtils.isImageMimeType(FileUtils.getMimeType(SnappiiApplication.getContext(), uri)))
                // A file that can't be copied is left out, and the others are still added.
                .concatMapMaybe(uri -> Maybe.fromCallable(() -> copyPictureFromLibrary(uri)))
                .map(path -> {
                    if (resolution == 0) {
                        return path;
                    } else {
                        return compress(path, resolution);
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new CustomSingleObserver());

    }

    /**
     * Returns null on any failure; Maybe.fromCallable treats null as empty, and that is how a
     * failed copy is skipped.
     */
    private String copyPictureFromLibrary(Uri uri) {
        File file = getImageFile();
        if (file == null) {
            return null;
        }
        try {
            FileUtils.writeStreamToFile(SnappiiApplication.getContext().getContentResolver().openInputStream(uri), file);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }

        return file.getAbsolutePath();
    }

    private void processAlbumResult(SBundle bundle) {
        // The whole list is replaced by the one the album returns, so deletions and reorders made
        // there take effect.
        ArrayList<SPhotoSetValue.PhotoItem> photoItems = (ArrayList<SPhotoSetValue.PhotoItem>) bundle.getData().getSerializableExtra("KEY_IMAGES");
        SPhotoSetValue photoSetValue = getValue();
        photoSetValue.setData(photoItems);
        setResult(photoSetValue);
    }

    /**
     * Used for changes made by the user. Unlike a bare setValue, it also fires the
     * UserInputListener.
     */
    private void setResult(SPhotoSetValue value) {
        setValue(value);
        notifyUserInputListener();
    }

    @Override
    public SPhotoSetValue getValue() {
        return value;
    }

    @Override
    public void setValue(SPhotoSetValue value) {
        if (value == null) {
            this.value = new SPhotoSetValue(getControlId());
        } else {
            this.value = (SPhotoSetValue) value.clone(getControlId());
        }
        viewContract.setRequired(needRequiredState());
        if (this.value.isEmpty()) {
            viewContract.clearAll();
        } else {
            List<SPhotoSetValue.PhotoItem> data = this.value.getData();
            List<Photo> photos = new ArrayList<>(data.size());
            for (SPhotoSetValue.PhotoItem photo : data) {
                photos.add(new Photo(photo));
            }
            viewContract.showPhotoItem(photos);
        }
        notifyValueChanged();
    }


    @Override
    public String getControlId() {
        return control.getControlId();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewContract.setEnabled(enabled);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public void onAttachedView() {

    }

    @Override
    public void onDetachedView() {

    }

    @Override
    public void onDestroyView() {
        // Disposing pending compress or copy work keeps CustomSingleObserver from touching the
        // view after it is destroyed.
        compositeDisposable.clear();
        sViewListener = null;
        userInputListener = null;
    }

    private void notifyValueChanged() {
        // The listener gets the value only while wantReceive returns true.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(getValue());
        }
    }

    private void notifyUserInputListener() {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    /**
     * Maps the control's setting to a maximum size in pixels: 1 gives 1920, 2 gives 1280, 3 gives
     * 640. Any other value gives 0, which means no compression.
     */
    public static int getResolutionInPx(int resolution) {
        // 0 means keep the original size
        switch (resolution) {
            case 1:
                return 1920;
            case 2:
                return 1280;
            case 3:
                return 640;
            default:
                return 0;
        }
    }


    /**
     * Shared by compressPhoto and processCloudResult. It registers its disposable so onDestroyView
     * can cancel the work, and it hides the loading state on success and on error.
     */
    private class CustomSingleObserver implements SingleObserver<List<String>> {
        @Override
        public void onSubscribe(Disposable d) {
            compositeDisposable.add(d);
        }

        @Override
        public void onSuccess(List<String> paths) {
            viewContract.hideLoading();
            addPhotos(paths);
        }

        @Override
        public void onError(Throwable e) {
            viewContract.hideLoading();
            showLoadImageError();
        }
    }
}
