/*
 * Shows a value's text in a plain TextView, or nothing when the value is empty or its text is
 * null.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SValue;

/** Shows a value as text (labels, calculated fields, dates). */
public class SSimpleLabelView extends SBaseControlView<SValue> {
    private final TextView textView;

    public SSimpleLabelView(Context context, Control control) {
        super(context, control);
        textView = new TextView(context);
        addWidget(textView);
    }

    /**
     * Returns the text on screen now, which is "" after an empty value.
     */
    public String getText() {
        return textView.getText().toString();
    }

    @Override
    protected void showValue(SValue value) {
        // Sets "" instead of skipping, so text left from an earlier value is cleared.
        textView.setText(value.isEmpty() || value.getTextValue() == null ? "" : value.getTextValue());
    }
}
