package com.solrafen.snappii.values;

import java.util.HashMap;
import java.util.Map;

/**
 * The file of a data upload input, with the values that formulas computed for the fields sent
 * along with it.
 */
public class SDataUploadValue extends SFileValue {

    private final HashMap<String, String> formulasFields = new HashMap<>();

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    /** Field id to formula result. */
    public Map<String, String> getFormulasFields() {
        return formulasFields;
    }

    public void setFormulasFields(String fieldId, String value) {
        formulasFields.put(fieldId, value);
    }
}
