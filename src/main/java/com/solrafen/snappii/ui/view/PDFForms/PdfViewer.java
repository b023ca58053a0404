package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfViewerControl;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetMapValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetPhotoValueAction;
import com.solrafen.snappii.ui.view.PDFForms.actions.SetValueFromActivityAction;
import com.solrafen.snappii.ui.view.SBaseControlView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import id.zelory.compressor.Compressor;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A filled PDF document: lists its field values and has a button per photo or location field that
 * fills it from the camera or the map picker; clear empties the fields, reset brings back the
 * value it was first given.
 */
public class PdfViewer extends SBaseControlView<SPdfFormValue>
        implements WaitActivityResult, SetValueFromActivityAction.Listener {
    /** Longest side of a photo put into a PDF field. */
    private static final int MAX_IMAGE_SIZE = 1024;

    private final TextView fieldsView;
    private final Map<Integer, SetValueFromActivityAction> runningActions = new HashMap<>();
    private SPdfFormValue initialValue;

    public PdfViewer(Context context, Control control) {
        super(context, control);
        setOrientation(VERTICAL);
        fieldsView = new TextView(context);
        addView(fieldsView);
        if (control instanceof PdfViewerControl) {
            LinearLayout buttons = new LinearLayout(context);
            for (PdfField field : ((PdfViewerControl) control).getFields()) {
                SetValueFromActivityAction action = createAction(field);
                if (action != null) {
                    ImageButton button = new ImageButton(context);
                    button.setImageResource(action.getIcon());
                    button.setContentDescription(field.title);
                    button.setOnClickListener(v -> action.run());
                    buttons.addView(button);
                }
            }
            addView(buttons);
        }
    }

    private SetValueFromActivityAction createAction(PdfField field) {
        SetValueFromActivityAction action;
        switch (field.itemType) {
            case IMAGE:
                action = new SetPhotoValueAction(getContext(), getControlId(), String.valueOf(field.fieldId), field, SetPhotoValueAction.PHOTO_TYPE);
                break;
            case LOCATION:
                action = new SetMapValueAction(getContext(), getControlId(), String.valueOf(field.fieldId), field, SetMapValueAction.MAP_IMAGE);
                break;
            case TEXT_LOCATION:
                action = new SetMapValueAction(getContext(), getControlId(), String.valueOf(field.fieldId), field, SetMapValueAction.MAP_ADDRESS);
                break;
            default:
                return null;
        }
        action.setListener(this);
        return action;
    }

    @Override
    public void setValue(SPdfFormValue value) {
        if (initialValue == null && value != null) {
            initialValue = value.clone(getControlId());
        }
        super.setValue(value);
    }

    @Override
    protected void showValue(SPdfFormValue value) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, String> field : new TreeMap<>(value.getPdfFormFields()).entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        }
        fieldsView.setText(text.toString().trim());
    }

    public void clear(boolean userRequested) {
        SPdfFormValue cleared = value == null ? new SPdfFormValue(getControlId()) : value;
        cleared.getPdfFormFields().clear();
        cleared.setEmpty(true);
        if (userRequested) {
            userChanged(cleared);
        }
        setValue(cleared);
    }

    public void reset(boolean userRequested) {
        if (initialValue == null) {
            clear(userRequested);
            return;
        }
        SPdfFormValue restored = initialValue.clone(getControlId());
        if (userRequested) {
            userChanged(restored);
        }
        setValue(restored);
    }

    @Override
    public void onActionStarted(SetValueFromActivityAction action) {
        runningActions.put(action.getItemOptions().fieldId, action);
    }

    @Override
    public void onValueChanged(SetValueFromActivityAction action, String text) {
        post(() -> {
            SPdfFormValue changed = value == null ? new SPdfFormValue(getControlId()) : value;
            changed.getPdfFormFields().put(action.getItemOptions().fieldId, text);
            changed.setEmpty(false);
            userChanged(changed);
            showValue(changed);
        });
    }

    /** Takes a "photo" or "map" result of one of its actions; the field's value is made off the main thread. */
    @Override
    public boolean onActivityResult(SBundle bundle) {
        if (!getControlId().equals(bundle.getControlId())) {
            return false;
        }
        Bundle request = bundle.getBundle();
        SetValueFromActivityAction action = runningActions.remove(request.getInt("fieldId"));
        if (action == null || bundle.getResultCode() != Activity.RESULT_OK) {
            return true;
        }
        Object external;
        if ("photo".equals(request.getString("activityResultType"))) {
            external = Uri.parse(request.getString(MediaStore.EXTRA_OUTPUT)).getPath();
        } else {
            Bundle extras = bundle.getData().getExtras();
            SLocationValue location = new SLocationValue(extras.getDouble("latitude"), extras.getDouble("longitude"), extras.getString("address"));
            location.setPath(extras.getString("file"));
            external = location;
        }
        Completable.fromAction(() -> action.setExternalValue(external))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, Timber::e);
        return true;
    }

    /** A local file that is not uploaded yet as a file:// link; other links as they are. */
    public static String coverNotUploadedLink(String link) {
        if (FileUtils.isLocalFile(link) && !link.startsWith("file://")) {
            return Uri.fromFile(new File(link)).toString();
        }
        return link;
    }

    /** A local image scaled down into a new JPEG of the app's pictures, its path; other links as they are. */
    public static String prepareImage(String link, Context context) throws IOException {
        if (!FileUtils.isLocalFile(link)) {
            return link;
        }
        File source = new File(link.startsWith("file://") ? Uri.parse(link).getPath() : link);
        File prepared = InternalStorageProvider.getInstance().getAppStorage().pictures()
                .newFile("pdf_" + System.currentTimeMillis() + "_" + source.getName());
        return new Compressor().setMaxSize(MAX_IMAGE_SIZE).compressToFile(source, prepared).getPath();
    }

    /** Writes the bitmap as a PNG to the path, which it returns. */
    public static String saveBitmapToFile(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Can't write " + path);
            }
        }
        return path;
    }
}
