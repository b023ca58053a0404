package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows chosen in a table selection, with the hash of the item each came from and the where
 * clause of the query that listed them.
 */
public class STableSelectionValue extends STableValueBase {

    private final ArrayList<Integer> itemsHashCodes = new ArrayList<>();
    private String whereClause;

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    /** Adds a chosen row and the hash of its item. */
    public void add(SFormValue row, int itemHashCode) {
        add(row);
        itemsHashCodes.add(itemHashCode);
    }

    /** The item hashes, index-aligned with getRows(). */
    public List<Integer> getItemsHashCodes() {
        return itemsHashCodes;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }
}
