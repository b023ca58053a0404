/*
 * A button filling the whole row, labelled with the control's title, sends its taps to the
 * SButtonListener that the form sets. It has no value to show.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.Button;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SValue;

/** A button of the form; a tap goes to the form, which runs the button's action. */
public class SCustomButtonView extends SBaseControlView<SValue> implements SClickable {
    protected final Button button;
    private SButtonListener buttonListener;

    public SCustomButtonView(Context context, Control control) {
        super(context, control);
        titleView.setVisibility(GONE);
        button = new Button(context);
        button.setText(control.getTitle());
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // A tap made before any listener is set is dropped.
        button.setOnClickListener(v -> {
            if (buttonListener != null) {
                buttonListener.onSButtonClick(this);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The button is disabled along with the row, so a disabled control takes no taps.
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    @Override
    protected void showValue(SValue value) {
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        buttonListener = listener;
    }
}
