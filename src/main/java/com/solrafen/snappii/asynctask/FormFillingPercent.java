/*
 * Only the controls in the given list are counted; nested controls are not searched.
 */
package com.solrafen.snappii.asynctask;

import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

/** Writes how much of a form is filled ("NN%": filled inputs of all inputs) into a label. */
public class FormFillingPercent {
    private final List<Control> controls;
    private final SFormValue formValue;
    private final TextView label;

    public FormFillingPercent(List<Control> controls, SFormValue formValue, TextView label) {
        this.controls = controls;
        this.formValue = formValue;
        this.label = label;
    }

    public void execute() {
        int inputs = 0;
        int filled = 0;
        for (Control control : controls) {
            // Controls that are not FormInput are ignored in both the count and the percentage.
            if (control instanceof FormInput) {
                inputs++;
                SValue value = formValue.getValueByControlId(control.getControlId());
                // An input with no value in the form counts as unfilled.
                if (value != null && !value.isEmpty()) {
                    filled++;
                }
            }
        }
        if (label != null) {
            // Integer division truncates, so 2 of 3 inputs shows "66%". A list with no inputs
            // shows "0%" instead of dividing by zero.
            label.setText((inputs == 0 ? 0 : filled * 100 / inputs) + "%");
        }
    }
}
