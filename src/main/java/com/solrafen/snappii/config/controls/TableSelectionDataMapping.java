package com.solrafen.snappii.config.controls;

/**
 * Which form input takes a field of the selected row.
 */
public class TableSelectionDataMapping {

    /**
     * A field id of the picked row; inputFieldId names the receiving input.
     */
    private String dataFieldId;
    private String inputFieldId;

    public String getDataFieldId() {
        return dataFieldId;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }
}
