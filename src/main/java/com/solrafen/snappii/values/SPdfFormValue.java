package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

/**
 * A filled PDF form: the path of the PDF and the value of each of its fields.
 */
public class SPdfFormValue extends SFileValue {

    private HashMap<Integer, String> pdfFormFields = new HashMap<>();

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        return (SPdfFormValue) super.clone(controlId);
    }

    /** PDF field id to its value. */
    public Map<Integer, String> getPdfFormFields() {
        return pdfFormFields;
    }

    /** Copies the common state (text, flags and, into a file value, the path) into the target. */
    public void copyTo(SValue target) {
        target.setTextValue(getTextValue());
        target.setEmpty(isEmpty());
        if (isDefault() != null) {
            target.setDefault(isDefault());
        }
        target.setEnabled(isEnabled());
        target.setVisible(isVisible());
        if (target instanceof SFileValue) {
            ((SFileValue) target).setPath(getPath());
        }
    }
}
