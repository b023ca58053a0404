package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table, each the form value of one row.
 */
public class STableValueBase extends SValue {

    private final ArrayList<SFormValue> rows = new ArrayList<>();

    public STableValueBase(String controlId) {
        super(controlId);
    }

    public List<SFormValue> getRows() {
        return rows;
    }

    public void add(SFormValue row) {
        rows.add(row);
    }

    /** Replaces the row at the index. */
    public void set(int index, SFormValue row) {
        rows.set(index, row);
    }

    /** Empty while it holds no row. */
    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
