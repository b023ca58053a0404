package com.solrafen.snappii.ui.view.PDFForms;

import android.content.Context;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SBaseControlView;
import com.solrafen.snappii.values.SPdfFormValue;

import java.util.Map;
import java.util.TreeMap;

/**
 * A filled PDF document: lists its field values; clear empties the fields, reset brings back the
 * value it was first given.
 */
public class PdfViewer extends SBaseControlView<SPdfFormValue> {
    private final TextView fieldsView;
    private SPdfFormValue initialValue;

    public PdfViewer(Context context, Control control) {
        super(context, control);
        setOrientation(VERTICAL);
        fieldsView = new TextView(context);
        addView(fieldsView);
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
}
