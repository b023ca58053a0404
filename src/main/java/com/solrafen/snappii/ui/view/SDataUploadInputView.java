package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SDataUploadValue;

/** A file to upload with its form, shown like a document. */
public class SDataUploadInputView extends SDocumentInputView {

    public SDataUploadInputView(Context context, Control control) {
        super(context, control);
    }

    @Override
    public SDataUploadValue getValue() {
        // Assumes the held value is an SDataUploadValue; any other file value makes the cast
        // throw.
        return (SDataUploadValue) super.getValue();
    }
}
