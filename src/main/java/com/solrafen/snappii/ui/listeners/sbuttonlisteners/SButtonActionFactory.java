/*
 * Maps a tapped view to an Executor. It chooses first by the view's class, then by the type of the
 * view's control, which it looks up among the controls given to setButtons. Inputs that need
 * another activity register an SBundle with the ActivityResultBus, which returns a request code,
 * and start that activity for result from the parent view's activity. Button actions work on the
 * parent FormView, on the form value, or on the row of the tapped list cell. The setters must run
 * first, because the actions read parentView, buttons and formValue.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewParent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.DrawingActivity;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SCodeInputView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SSelectContactView;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewAdapter;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Turns a tap on a button or a tappable input into its action: open another form, calculate or
 * reselect fields of the form, share the form's values, open a choice list, or start the camera,
 * drawing pad, video recorder, code scanner, map or contact picker (the result comes back through the
 * ActivityResultBus).
 */
public class SButtonActionFactory {
    private NewSnappiiRequestor requestor;
    private View parentView;
    /**
     * The form's top-level controls; findControl also searches the controls nested inside each
     * one.
     */
    private List<Control> buttons;
    private SFormValue formValue;

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    /** The action of the tapped view, or null when it has none; a list cell's button acts on its row. */
    public Executor getListener(final SView view) {
        // The control and the row are resolved once, when the action is built. A control not found
        // among the buttons is null, and then only the view-class branches can give an action;
        // otherwise the result is null.
        final Control control = findControl(view.getControlId());
        final SFormValue row = rowOf(view);
        // Order matters: an image input of type 2 must be tested before the general image branch,
        // and every input-view test comes before the control tests.
        if (view instanceof SImageInputView && ((SImageInputView) view).getType() == 2) {
            return () -> startDrawing((SImageInputView) view);
        } else if (view instanceof SImageInputView) {
            return () -> choosePhoto(view);
        } else if (view instanceof SVideoInputView) {
            return () -> startCapture(view, MediaStore.ACTION_VIDEO_CAPTURE, "mp4");
        } else if (view instanceof SLocationInputView) {
            return () -> start(new SBundle(view.getControlId()), locationPicker((SLocationInputView) view));
        } else if (view instanceof SMultiChoiceView) {
            return ((SMultiChoiceView) view)::showChoicesDialog;
        } else if (view instanceof SCodeInputView) {
            return () -> start(new SBundle(view.getControlId()), new Intent("com.google.zxing.client.android.SCAN"));
        } else if (view instanceof SSelectContactView) {
            return () -> start(new SBundle(view.getControlId()),
                    new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI));
        } else if (control instanceof CalculateButton && parentView instanceof FormView) {
            final List<String> fieldIds = ((CalculateButton) control).getCalculatedFieldsId();
            final FormView form = (FormView) parentView;
            // The ids are copied into a new set for the formulas manager. The views with the same
            // ids are refreshed in the completion callback passed to the recalculation.
            return () -> form.getFormulasManager().recalculateCalcManual(new HashSet<>(fieldIds),
                    () -> form.refreshViews(fieldIds));
        } else if (control instanceof SelectButton && parentView instanceof FormView) {
            final List<String> controlIds = ((SelectButton) control).getSelectControls();
            return () -> ((FormView) parentView).refreshViews(controlIds);
        } else if (control instanceof ShareButton) {
            // A button in a list cell shares that cell's row; any other button shares the form
            // value held when it is tapped.
            return () -> shareForm(row != null ? row : formValue);
        } else if (control instanceof SnappiiButton && ((SnappiiButton) control).getNavigateTo() != null) {
            // The target form value is created when the action is built and pushed on every tap.
            // Inside a list it carries the row's data source item.
            final SFormValue form = new SFormValue(((SnappiiButton) control).getNavigateTo());
            if (row != null) {
                form.setDatasourceItem(row.getDatasourceItem());
            }
            return () -> SnappiiApplication.getFormManager().pushForm(form, NavigationAction.NAVIGATION_BUTTON_CLICK, null);
        }
        return null;
    }

    /** One of the form's controls, or a control nested in one (e.g. a list's cell control). */
    private Control findControl(String controlId) {
        if (buttons != null) {
            for (Control control : buttons) {
                // A control matches either by its own id or, through getControlByControlId,
                // through one nested in it. The first top-level control that gives a match wins.
                Control found = control.getControlId().equals(controlId) ? control : control.getControlByControlId(controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list cell holding the view (the list's value, set on the tap), or null outside a list. */
    private static SFormValue rowOf(SView view) {
        for (ViewParent parent = ((View) view).getParent(); parent != null; parent = parent.getParent()) {
            // Only an ancestor that is both a cell listener and an SView counts. The walk starts
            // at the direct parent, so the nearest such ancestor wins, and its value is cast to
            // SFormValue.
            if (parent instanceof CellViewAdapter.Listener && parent instanceof SView) {
                return (SFormValue) ((SView<?>) parent).getValue();
            }
        }
        return null;
    }

    private void startCapture(SView view, String action, String extension) {
        // The file name joins the control id, the current time in milliseconds and the extension.
        // For example, control c1 at time 1234 gives c1_1234.mp4; videos also go into the photos
        // storage.
        File output = InternalStorageProvider.getInstance().getAppStorage().photos()
                .newFile(view.getControlId() + "_" + System.currentTimeMillis() + "." + extension);
        SBundle bundle = new SBundle(view.getControlId());
        // Photo and video captures are both tagged takePhotoOption and carry the absolute path the
        // camera app is asked to write to.
        bundle.getBundle().putString("activityResultType", "takePhotoOption");
        bundle.getBundle().putString("output", output.getAbsolutePath());
        Intent intent = new Intent(action);
        // The camera app gets a content URI for the output file, and the grant lets the app that
        // receives the intent write to it.
        Uri uri = FileUtils.convertUriForFileProvider(parentView.getContext(), output);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        FileUtils.grantUriPermissionForFileProvider(parentView.getContext(), uri, intent);
        start(bundle, intent);
    }

    /** Offers to take a photo or pick one from the library or cloud storage; the option names the result. */
    private void choosePhoto(SView view) {
        // Each key serves as a localization key and as the result type, so the positions must
        // match the dialog entries: 0 is capture, 1 is the image gallery, 2 is the document
        // picker.
        String[] options = {"takePhotoOption", "chooseLibraryOption", "cloudOption"};
        String[] titles = {Utils.getLocalString(options[0], "Take a Photo"),
                Utils.getLocalString(options[1], "Choose from library"), "From cloud storage"};
        new AlertDialog.Builder(parentView.getContext()).setItems(titles, (dialog, which) -> {
            if (which == 0) {
                startCapture(view, MediaStore.ACTION_IMAGE_CAPTURE, "jpg");
                return;
            }
            SBundle bundle = new SBundle(view.getControlId());
            bundle.getBundle().putString("activityResultType", options[which]);
            // Entry 1 picks from the media store's images. Entry 2 opens the system document
            // picker filtered to openable image files.
            start(bundle, which == 1 ? new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"));
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null).show();
    }

    /** The drawing pad in the drawing field's last brush. */
    private void startDrawing(SImageInputView view) {
        SBundle bundle = new SBundle(view.getControlId());
        bundle.getBundle().putString("activityResultType", "drawPhotoOption");
        // The pad receives the field's brush size and colour under the extras stroke_width and
        // brush_color.
        start(bundle, new Intent(parentView.getContext(), DrawingActivity.class)
                .putExtra("stroke_width", view.getBrushSize()).putExtra("brush_color", view.getBrushColor()));
    }

    /** The map picker on the field's point and map type, or on the device's position when empty. */
    private Intent locationPicker(SLocationInputView view) {
        Intent intent = new Intent(parentView.getContext(), LocationInActivity.class);
        // A map type of -1 means none is set, and then no mapType extra is sent.
        if (view.getMapType() != -1) {
            intent.putExtra("mapType", view.getMapType());
        }
        SLocationValue value = view.getValue();
        // Coordinates are sent only for a non-empty field. Without latitude and longitude extras,
        // the picker gets no starting point from the field.
        if (!view.isEmpty()) {
            intent.putExtra("latitude", value.getLatitude()).putExtra("longitude", value.getLongitude());
        }
        return intent;
    }

    private void start(SBundle bundle, Intent intent) {
        // The bus keeps the bundle under a new request code. The parent view's context must be an
        // Activity, or the cast throws a ClassCastException.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
        ((Activity) parentView.getContext()).startActivityForResult(intent, requestCode);
    }

    private void shareForm(SFormValue formValue) {
        StringBuilder text = new StringBuilder();
        if (formValue != null) {
            for (SValue value : formValue.getValues()) {
                Control control = findControl(value.getControlId());
                // A value is shared only when its control is found, sharing is enabled for it, and
                // it has a non-empty, non-null text. Each shared value adds one line of the form
                // "Title: text".
                if (control != null && control.isSharingEnabled() && !value.isEmpty()
                        && value.getTextValue() != null) {
                    text.append(control.getTitle()).append(": ").append(value.getTextValue()).append('\n');
                }
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        // The chooser always opens, even with empty text when no value qualified or the form value
        // is null.
        parentView.getContext().startActivity(Intent.createChooser(send, null));
    }
}
