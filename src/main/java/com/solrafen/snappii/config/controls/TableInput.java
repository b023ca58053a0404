package com.solrafen.snappii.config.controls;

import java.util.List;

/**
 * A table whose rows are shown as cells.
 */
public class TableInput extends AbstractTableInput {

    private List<Control> cellControls;

    /** The controls of a row's cell; null when rows show as plain lines. */
    public List<Control> getCellControls() {
        return cellControls;
    }

    @Override
    protected void addChildControls(List<Control> children) {
        // The parent's children come first, then the cell controls.
        super.addChildControls(children);
        // No default list, so a table without cell controls adds nothing here.
        if (cellControls != null) {
            children.addAll(cellControls);
        }
    }
}
