package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of data-source rows the user picks from, to fill a form's inputs or a table's rows.
 */
public class TableSelectionControl extends AdvancedControl {

    /** What the picked rows fill. */
    public enum SelectionMode {
        /** The fields of the one picked row go into the inputs getFields names. */
        DATA_MAPPING,
        /** The picked rows become rows of the table getTableInputId names. */
        ADD_TO_TABLE
    }

    /**
     * DATA_MAPPING when the config names no mode.
     */
    private SelectionMode selectionMode = SelectionMode.DATA_MAPPING;
    private List<TableSelectionDataMapping> fields = new ArrayList<>();
    /**
     * Null unless the config sets it.
     */
    private String tableInputId;

    public static boolean isTableSelectionControl(Control control) {
        // False for null, since instanceof never matches null.
        return control instanceof TableSelectionControl;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public List<TableSelectionDataMapping> getFields() {
        return fields;
    }

    public String getTableInputId() {
        return tableInputId;
    }
}
