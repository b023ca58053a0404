/*
 * A single radio button whose value holds the text "true" when checked. A click marks the value
 * checked, reports it through userChanged and then tells the optional input listener.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.RadioButton;

import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.values.SRadioInputValue;

/** One radio button of a group; the form's RadioInputManager keeps the group exclusive. */
public class SRadioInputView extends SBaseControlView<SRadioInputValue> implements SCanBeChanged {
    /**
     * The text a checked value carries; showValue compares the value's text against it.
     */
    public static final String CHECKED = "true";
    private final RadioButton radioButton;
    private UserInputListener userInputListener;

    public SRadioInputView(Context context, RadioInput control) {
        super(context, control);
        radioButton = new RadioButton(context);
        addWidget(radioButton);
        radioButton.setOnClickListener(v -> {
            // With no value shown yet, a new one is made for this control's id; otherwise the
            // current value object itself is changed before it is reported.
            SRadioInputValue changed = value == null ? new SRadioInputValue(getControlId()) : value;
            changed.setTextValue(CHECKED);
            changed.setEmpty(false);
            userChanged(changed);
            if (userInputListener != null) {
                userInputListener.onUserInput();
            }
        });
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    @Override
    protected void showValue(SRadioInputValue value) {
        // Checked only for a non-empty value whose text equals "true"; any other text, or an empty
        // value, unchecks the button.
        radioButton.setChecked(!value.isEmpty() && CHECKED.equals(value.getTextValue()));
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        // May stay null; the click handler checks for that before calling it.
        userInputListener = listener;
    }
}
