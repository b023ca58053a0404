/*
 * Shows a value calculated from data-source rows as a simple label. Refresh walks up the parent
 * chain to the nearest FormView that has a formulas manager and asks it to recalculate only this
 * control.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.ViewParent;

import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.ui.view.form.FormView;

import java.util.Collections;

/** A field calculated from data-source rows; refresh asks its form to calculate it again. */
public class DSCalculatedFieldView extends SSimpleLabelView {

    public DSCalculatedFieldView(Context context, DSCalculatedField control) {
        super(context, control);
    }

    public void refresh() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof FormView && ((FormView) parent).getFormulasManager() != null) {
                ((FormView) parent).getFormulasManager()
                        .recalculateCalcManual(Collections.singleton(getControlId()), () -> { });
                // Stops at the first such form; with none in the chain, e.g. before the view is
                // attached, refresh does nothing.
                return;
            }
        }
    }
}
