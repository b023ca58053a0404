package com.solrafen.snappii.config.controls;

import java.util.HashMap;
import java.util.Map;

/**
 * A file uploaded to a data source; formulas may fill its fields.
 */
public class FileUploadInput extends FormInput {

    /** Formula field to the file field it fills. */
    private Map<String, String> formulaFields = new HashMap<>();


    /**
     * This gives null for a formula field with no mapping; the map starts empty.
     */
    public String getFieldIdByFormulaField(String formulaField) {
        return formulaFields.get(formulaField);
    }
}
