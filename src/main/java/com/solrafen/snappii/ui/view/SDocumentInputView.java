/*
 * An image input for an attached document shows the document's preview when there is one and a
 * placeholder otherwise. Taps go to the button listener. Set values are cloned under this view's
 * control id before they are stored, shown and reported.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFileValue;

/** An attached document, shown by its preview; a tap goes to the form, which opens the picker. */
public class SDocumentInputView extends com.solrafen.snappii.ui.view.styled.ImageIconInputView<SFileValue> {
    private SFileValue value;

    public SDocumentInputView(Context context, Control control) {
        super(context);
        setControlId(control.getControlId());
        initIconResourceId(getEmptyDrawableRes());
    }

    /** The picture shown while no document is attached. */
    public int getEmptyDrawableRes() {
        // Overridable; used by the constructor and whenever no preview can be shown.
        return R.drawable.default_pdf_document;
    }

    @Override
    public SFileValue getValue() {
        return value == null ? null : (SFileValue) value.clone(getControlId());
    }

    @Override
    public void setValue(SFileValue value) {
        this.value = (SFileValue) value.clone(getControlId());
        // The preview path is read from the given value, not the clone, and only an SDocumentValue
        // has one; any other file value shows the placeholder.
        String preview = value instanceof SDocumentValue ? ((SDocumentValue) value).getPreviewPath() : null;
        // An empty value, or one with no preview path, falls back to the placeholder image.
        if (this.value.isEmpty() || preview == null) {
            hideImage();
            setIconResourceId(getEmptyDrawableRes());
        } else {
            showImage(preview);
        }
        notifyViewListener(this.value);
    }

    @Override
    protected void onClickInternal(android.view.View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }
}
