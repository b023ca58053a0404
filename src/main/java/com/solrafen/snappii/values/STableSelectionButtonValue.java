package com.solrafen.snappii.values;

/**
 * The value of a button that opens a table selection: the selection last made with it.
 */
public class STableSelectionButtonValue extends SValue {

    private STableSelectionValue tableSelectionValue;

    public STableSelectionButtonValue(String controlId) {
        super(controlId);
    }

    public STableSelectionValue getTableSelectionValue() {
        return tableSelectionValue;
    }

    public void setTableSelectionValue(STableSelectionValue tableSelectionValue) {
        this.tableSelectionValue = tableSelectionValue;
    }
}
