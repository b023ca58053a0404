package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table input. Rows taken from a table selection remember the hash of the item they
 * came from, so the next selection can replace them.
 */
public class STableInputValue extends STableValueBase {

    /** Item hash per row, null for rows the user added. */
    private final ArrayList<Integer> selectionHashes = new ArrayList<>();

    public STableInputValue(String controlId) {
        super(controlId);
    }

    @Override
    public void add(SFormValue row) {
        super.add(row);
        selectionHashes.add(null);
    }

    public void clear() {
        getRows().clear();
        selectionHashes.clear();
    }

    /** Removes the rows that came from a table selection. */
    public void clearRowsFromTableSelection() {
        List<SFormValue> rows = getRows();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (selectionHashes.get(i) != null) {
                rows.remove(i);
                selectionHashes.remove(i);
            }
        }
    }

    public void addRowFromTableSelection(SFormValue row, Integer itemHash) {
        super.add(row);
        selectionHashes.add(itemHash);
    }
}
