/*
 * A section heading that sets the title view's font to bold and shows no value.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Typeface;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SValue;

/** A section heading that splits a page. */
public class SSectionBreakerView extends SBaseControlView<SValue> {

    public SSectionBreakerView(Context context, Control control) {
        super(context, control);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
    }

    /**
     * A section heading has no value, so nothing changes here.
     */
    @Override
    protected void showValue(SValue value) {
    }
}
