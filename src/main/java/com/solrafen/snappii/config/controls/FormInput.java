package com.solrafen.snappii.config.controls;

import com.snappii.library.pdf.PdfFrame;
import com.solrafen.snappii.database.DataField;

/**
 * A control the user fills in; it may stand on a PDF page and be bound to a data-source field.
 */
public class FormInput extends Control implements PdfControl, HasFieldId {

    /**
     * This is false when the config omits it.
     */
    private boolean required;
    private boolean saveInputHistory;
    private String inputThemeName;
    private String fieldId;
    private PdfFrame pdfFrame;

    public boolean isRequired() {
        return required;
    }

    public boolean isSaveInputHistory() {
        return saveInputHistory;
    }

    public String getInputThemeName() {
        return inputThemeName;
    }

    public PdfFrame getPdfFrame() {
        return pdfFrame;
    }

    /** The data-source field the input is bound to. */
    @Override
    public DataField getFieldId() {
        // A new DataField is built on every call, even when fieldId is null, so the result is
        // never null and its id may be.
        return new DataField(fieldId);
    }
}
