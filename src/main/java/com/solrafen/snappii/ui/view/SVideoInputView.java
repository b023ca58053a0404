/*
 * Lets the user attach a video to a control. A tap passes the view to sButtonClickListener. When
 * onActivityResult gets a RESULT_OK for this control id, the video at the returned URI is copied
 * into app media storage as the control id plus ".mp4", and a JPEG thumbnail is written to
 * thumbnail storage. The new value then goes through setValue and is reported as user input.
 * setValue shows the thumbnail, or the camera icon for an empty value, and notifies the view
 * listener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.values.SVideoValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class SVideoInputView extends ImageIconInputView<SVideoValue> implements
        SView<SVideoValue>, WaitActivityResult {

    VideoInput videoInput;

    private SVideoValue value;

    public static SVideoInputView createView(Context context, VideoInput videoInput) {
        SVideoInputView videoInputView = new SVideoInputView(context);
        videoInputView.setScaleType(videoInput.getImageScaleType());
        videoInputView.setControlId(videoInput.getControlId());
        videoInputView.videoInput = videoInput;
        videoInputView.setRequired(videoInput.isRequired());

        return videoInputView;
    }

    public SVideoInputView(Context context) {
        super(context);

        init();
    }

    private void init() {
        initIconResourceId(R.drawable.ic_videocam_black_48dp);
    }

    /**
     * Returns a clone made for this control id, or null before any value has been set.
     */
    @Override
    public SVideoValue getValue() {
        SVideoValue value = this.value;
        if (value != null) {
            value = value.clone(getControlId());
        }
        return value;
    }

    @Override
    public void setValue(SVideoValue value) {
        this.value = value.clone(getControlId());

        // An empty value hides the thumbnail and puts back the camera icon.
        if (this.value.isEmpty()) {
            hideImage();
            setIconResourceId(R.drawable.ic_videocam_black_48dp);
        } else {
            showImage(value.getThumbnail());
        }

        notifyViewListener(this.value);
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions thrown outside the try blocks escape without
     * being declared.
     */
    @SneakyThrows
    @Override
    public boolean onActivityResult(SBundle sBundle) {
        // Results for other controls, and cancelled captures, are ignored.
        if (getControlId().equals(sBundle.getControlId()) && sBundle.getResultCode() == Activity.RESULT_OK) {
            Uri videoUri = sBundle.getData().getData();

            // The file name depends only on the control id, so a new video for the same control
            // replaces the earlier file.
            File videoFile = InternalStorageProvider.getInstance().getAppStorage().media().newFile(getControlId() + ".mp4");

            ContentResolver contentResolver = getContext().getContentResolver();

            try (InputStream inputStream = contentResolver.openInputStream(videoUri);
                 OutputStream outputStream = new FileOutputStream(videoFile)) {
                ByteStreams.copy(inputStream, outputStream);
            } catch (Exception e) {
                // A failed copy keeps the value as it was.
                Timber.e(e);
                return false;
            }

            SVideoValue value = new SVideoValue(getControlId());
            value.setEmpty(false);
            value.setPath(Uri.fromFile(videoFile).getPath());

            hideImage();

            // A null bitmap leaves the value without a thumbnail path and skips writing the file.
            Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(value.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (videoThumbnail != null) {
                FileOutputStream fos = null;
                try {
                    // The timestamp suffix gives each thumbnail its own name, so a new one does
                    // not overwrite an older one.
                    String title = FilenameUtils.getBaseName(value.getPath()) + Long.toString(System.currentTimeMillis());
                    File localFile = InternalStorageProvider.getInstance().getAppStorage().thumbnails().newFile(title + ".jpg");
                    fos = new FileOutputStream(localFile);
                    // Written as a JPEG at quality 80.
                    videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    value.setThumbnail(localFile.getAbsolutePath());
                } catch (IOException e) {
                    Timber.e(e, "on creating thumbnail");
                } finally {
                    if (fos != null) {
                        IOUtils.closeQuietly(fos);
                    }
                }
            }

            setValue(value);

            notifyUserInputListener();
        }
        return false;

    }

    @Override
    protected void onClickInternal(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }


    /**
     * Applies a new empty value, which brings back the camera icon and notifies the view listener.
     */
    public void clear() {
        SVideoValue value = new SVideoValue(getControlId());
        value.setEmpty(true);
        setValue(value);
    }
}
