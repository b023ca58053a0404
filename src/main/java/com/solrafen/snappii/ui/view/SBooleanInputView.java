/*
 * A check box control stores the control's yes value as text when checked ("true" when none is
 * configured) and an empty value otherwise. Values shown from the form set the box under the
 * showing flag, so the change listener skips them. Only user ticks and setChecked reach
 * userChanged and the user-input listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CheckBox;

import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.values.SValue;

/** A check box; checked holds the control's yes value, unchecked an empty value. */
public class SBooleanInputView extends SBaseControlView<SValue> implements SCanBeChanged, SCanBeCleared {
    private final CheckBox checkBox;
    private final String yesValue;
    private UserInputListener userInputListener;
    private boolean showing;

    public SBooleanInputView(Context context, BooleanInput control) {
        super(context, control);
        yesValue = control.getYesValue() == null ? "true" : control.getYesValue();
        checkBox = new CheckBox(context);
        addWidget(checkBox);
        checkBox.setOnCheckedChangeListener((button, checked) -> {
            // Set by showValue, so loading a value is not reported as a user change.
            if (showing) {
                return;
            }
            // Reuses the stored copy when there is one, keeping its other fields; otherwise a
            // fresh value is started for this control.
            SValue changed = value == null ? new SValue(getControlId()) : value;
            changed.setTextValue(checked ? yesValue : "");
            changed.setEmpty(!checked);
            userChanged(changed);
            if (userInputListener != null) {
                userInputListener.onUserInput();
            }
        });
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /** Ticks or clears the box as the user would. */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    protected void showValue(SValue value) {
        showing = true;
        // A non-empty value with other text shows unchecked, e.g. "yes" against a yes value of
        // "true".
        checkBox.setChecked(!value.isEmpty() && yesValue.equals(value.getTextValue()));
        showing = false;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }

    @Override
    public void clear() {
        // Goes through setValue, so the box unticks under the showing flag and no user change is
        // reported.
        SValue cleared = new SValue(getControlId());
        cleared.setEmpty(true);
        setValue(cleared);
    }
}
