package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

/**
 * An uploaded PDF document whose form fields were filled in the PDF editor.
 */
public class SPdfDocumentValue extends SDocumentValue {

    private HashMap<Integer, String> pdfFormFields = new HashMap<>();

    public SPdfDocumentValue(String controlId) {
        super(controlId);
    }

    /** PDF field id to its value. */
    public Map<Integer, String> getPdfFormFields() {
        return pdfFormFields;
    }

    /** Keeps a copy of the given fields. */
    public void setPdfFormFields(Map<Integer, String> pdfFormFields) {
        this.pdfFormFields = new HashMap<>(pdfFormFields);
    }
}
