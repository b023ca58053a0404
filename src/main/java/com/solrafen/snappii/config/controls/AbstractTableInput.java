package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: its rows are forms of its controls, kept in a data source.
 */
public abstract class AbstractTableInput extends AbstractItemsSetInput {

    /**
     * It starts empty so that addChildControls can add it without a null check.
     */
    private List<Control> controls = new ArrayList<>();
    private int dataSourceId;
    private boolean showClearButton;
    private boolean showResetButton;

    /** The inputs of one row. */
    public List<Control> getControls() {
        return controls;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    protected void addChildControls(List<Control> children) {
        // Inherited children (pages, wrapped control) come first, then the row inputs, so id
        // lookups reach the controls inside the table.
        super.addChildControls(children);
        children.addAll(controls);
    }
}
