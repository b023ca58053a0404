/*
 * Photo or drawing input that holds one image value, shows its file as the control's picture and
 * turns results from picker activities into a new value. createView builds it from a control
 * config: type 2 for drawing inputs, 1 otherwise, plus scale type, required flag and resolution.
 * onActivityResult routes each result by its "activityResultType" extra. Camera, library and cloud
 * results become a local file, which is compressed when resolution is above zero, then pass
 * through setResult to setValue. setValue stores a clone, shows or hides the image and notifies
 * the view listener. For drawing inputs only, brush colour and size come from drawing results and
 * persist through getState and loadState.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.BasePhotoInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Scalable;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.MultiplePhotoInput.MultiplePhotoPresenter;
import com.solrafen.snappii.ui.view.styled.ImageIconInputView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SImageValue;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SImageInputView extends ImageIconInputView<SImageValue>
        implements View.OnClickListener,
                HasSerializableState,
                SCanBeChanged,
                SCanBeCleared,
                SView<SImageValue>,
                WaitActivityResult {

    /**
     * 2 marks a drawing input; any other value gets the photo icon, and getState and loadState
     * ignore it.
     */
    private int type;

    /**
     * Starts as an empty value rather than null, and setValue keeps it non-null.
     */
    private SImageValue value = SImageValue.createEmpty();

    /**
     * Brush defaults; clear restores these same values after a drawing has been made.
     */
    private int brushColor = Color.BLACK;
    private float brushSize = 10.0f;
    /**
     * Zero means no compression; only BasePhotoInput controls set it in createView.
     */
    private int resolution = 0;

    public SImageInputView(Context context, int type) {
        super(context);

        init(type);
    }

    private void init(int type) {
        this.type = type;

        // The icon follows the type: drawing for 2, photo for anything else.
        final int resourceId =
                (2 == this.type)
                        ? R.drawable.ic_input_drawing
                        : R.drawable.ic_input_photo;

        initIconResourceId(resourceId);
    }

    public int getType() {
        return type;
    }

    /**
     * @param context context
     * @param control control to create the view for
     * @return image view
     */
    public static SImageInputView createView(Context context, final Control control) {
        final boolean isDrawingInput = control instanceof DrawingInput;
        // 2 - drawing input, 1 - photo input
        int type = isDrawingInput ? 2 : 1;
        SImageInputView imageView = new SImageInputView(context, type);

        imageView.setControlId(control.getControlId());

        final ImageView.ScaleType scaleType;
        // Controls that are not Scalable fall back to FIT_XY.
        scaleType =
                control instanceof Scalable
                        ? ((Scalable) control).getImageScaleType()
                        : ImageView.ScaleType.FIT_XY;
        imageView.setScaleType(scaleType);

        if (control instanceof FormInput) {
            imageView.setRequired(((FormInput) control).isRequired());
        }
        if (control instanceof BasePhotoInput) {
            // Non-photo controls keep resolution 0, so needCompression is false for them.
            imageView.resolution = ((BasePhotoInput) control).getResolution();
        }
        return imageView;
    }

    @Override
    public SImageValue getValue() {
        // Hands out value.clone stamped with this view's control id, not the stored field itself.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SImageValue value) {
        // A null value becomes an empty value carrying this control id, so later getPath and
        // isEmpty calls need no null check.
        if (value == null) {
            this.value = SImageValue.createEmpty();
            this.value.setControlId(getControlId());
        } else {
            this.value = value.clone(getControlId());
        }

        final String path = this.value.getPath();
        // Either the empty flag or a blank path hides the image; a non-empty value whose path is
        // only spaces is still hidden.
        if (this.value.isEmpty() || StringUtils.isBlank(path)) {
            hideImage();
        } else {
            showImage(path);
        }

        // Runs on every setValue, programmatic or not; the user-input listener is notified only by
        // setResult.
        notifyViewListener(this.value);
    }

    @Override
    protected void onClickInternal(View view) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Results meant for other controls return false so another view can claim them; a matching
        // result returns true even when cancelled or of an unknown type.
        if (!getControlId().equals(bundle.getControlId())) return false;

        if (bundle.getResultCode() == Activity.RESULT_OK) {
            Bundle dataBundle = bundle.getBundle();
            // A missing type reads as "", which matches no case and is ignored.
            final String type = dataBundle.getString("activityResultType", "");

            switch (type) {
                case "takePhotoOption":
                    String output = dataBundle.getString("output");
                    if (output != null) {
                        // The camera writes to the path in "output"; a null output leaves the
                        // value unchanged.
                        handleResult(new File(output));
                    }
                    break;

                case "drawPhotoOption":
                    Bundle extras = bundle.getData().getExtras();
                    if (extras != null) {
                        String imageUri = extras.getString("image_uri", "");
                        // Each brush extra falls back to the current setting, so a drawing result
                        // without them keeps the previous brush.
                        brushSize =
                                bundle.getData()
                                        .getExtras()
                                        .getFloat("stroke_width", brushSize);
                        brushColor =
                                bundle.getData().getExtras().getInt("brush_color", brushColor);
                        // Drawings skip compression; an empty "image_uri" yields an empty value
                        // through setResult.
                        setResult(imageUri);
                    }
                    break;

                case "chooseLibraryOption":
                    // Library picks are first copied into app storage so the value points at a
                    // local file.
                    File file = copyPictureFromLibrary(bundle.getData().getData());
                    if (file != null) {
                        handleResult(file);
                    }
                    break;

                case "cloudOption":
                    Uri uri = bundle.getData().getData();
                    if (uri != null) {
                        String mimeType = FileUtils.getMimeType(getContext(), uri);
                        // Cloud picks that are not image MIME types are dropped without a message.
                        if (FileUtils.isImageMimeType(mimeType)) {
                            File cloudFile = copyPictureFromLibrary(uri);
                            if (cloudFile != null) {
                                handleResult(cloudFile);
                            }
                        }
                    }
                    break;
            }
        }
        return true;
    }

    private void setResult(String absolutePath) {
        SImageValue image = new SImageValue();
        image.setPath(absolutePath);
        // Null or "" paths mark the value empty, which makes setValue hide the image.
        image.setEmpty(StringUtils.isEmpty(absolutePath));

        setValue(image);
        // Called after setValue, so the user-input listener sees the new value.
        notifyUserInputListener();
    }

    private void handleResult(File file) {
        if (needCompression()) {
            compressPhoto(file);
        } else {
            setResult(file.getAbsolutePath());
        }
    }

    private void compressPhoto(File file) {
        // Converts the resolution setting into the maximum pixel size passed to Compressor.
        int maxSize = MultiplePhotoPresenter.getResolutionInPx(resolution);
        String compressedPath;
        try {
            File compressedFile = new Compressor().setMaxSize(maxSize).compressToFile(file, getImageFile());
            compressedPath = compressedFile.getAbsolutePath();
        } catch (IOException e) {
            Timber.e(e);
            return;
        }
        setResult(compressedPath);
    }

    private File getImageFile() {
        return InternalStorageProvider.getInstance()
                .getAppStorage()
                .pictures()
                .newFile(Long.toString(System.currentTimeMillis()) + ".jpg");
    }

    private File copyPictureFromLibrary(Uri uri) {
        File result = getImageFile();
        // Storage may hand back no file; callers treat null as "nothing to handle".
        if (result == null) {
            return null;
        }

        try {
            FileUtils.writeStreamToFile(
                    getContext().getContentResolver().openInputStream(uri), result);
            return result;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    public void clear() {
        // getValue returns a clone, so the edits only take effect by passing it back through
        // setValue, which hides the image and notifies the view listener.
        final SImageValue value = getValue();
        value.setEmpty(true);
        value.setPath(null);
        value.setTextValue(null);

        setValue(value);

        brushSize = 10.0f;
        brushColor = Color.BLACK;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only a real change is applied, and the stored value's enabled flag is kept in step with
        // the view.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }

    public int getBrushColor() {
        return brushColor;
    }

    public float getBrushSize() {
        return brushSize;
    }

    @Override
    public Serializable getState() {
        // Photo inputs have no brush state and return null.
        if (type == 2) {
            ImageInputState state = new ImageInputState();
            state.brushColor = brushColor;
            state.brushSize = brushSize;
            return state;
        }
        return null;
    }

    @Override
    public void loadState(Serializable state) {
        // The instanceof check also rejects a null state.
        if (type == 2 && state instanceof ImageInputState) {
            ImageInputState imageInputState = (ImageInputState) state;
            brushColor = imageInputState.brushColor;
            brushSize = imageInputState.brushSize;
        }
    }

    private boolean needCompression() {
        return resolution > 0;
    }

    /**
     * Serializable holder for the brush settings saved by getState.
     */
    static class ImageInputState implements Serializable {
        private static final long serialVersionUID = -2436137255665191863L;

        float brushSize;
        int brushColor;
    }
}
