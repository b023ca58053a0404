/*
 * A microphone icon input holds a recorded audio file and keeps its own copy of the value. Taps
 * are handed to the button listener rather than handled here. Every set value is cloned under this
 * view's control id before it is shown and reported.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SFileValue;

/** A recorded sound; a tap goes to the form, which starts the recorder. */
public class SAudioInputView extends com.solrafen.snappii.ui.view.styled.ImageIconInputView<SFileValue> {
    private SFileValue value;

    public SAudioInputView(Context context, Control control) {
        super(context);
        setControlId(control.getControlId());
        initIconResourceId(R.drawable.ic_mic_black_32dp);
    }

    @Override
    public SFileValue getValue() {
        // Hands out a copy so callers cannot change the stored value.
        return value == null ? null : (SFileValue) value.clone(getControlId());
    }

    @Override
    public void setValue(SFileValue value) {
        // The value must be non-null, since it is cloned at once; use an empty value for no
        // recording.
        this.value = (SFileValue) value.clone(getControlId());
        showIcon(this.value.isEmpty());
        notifyViewListener(this.value);
    }

    @Override
    protected void onClickInternal(android.view.View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
