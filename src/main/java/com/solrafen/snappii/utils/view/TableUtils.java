package com.solrafen.snappii.utils.view;

import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

/**
 * Helpers for table inputs.
 */
public final class TableUtils {

    private TableUtils() {
    }

    /**
     * Runs the formulas of the table's controls in every row. A row's formulas read the row's own
     * fields first, then those of the form holding the table.
     */
    public static void fullRecalculateTableRows(STableInputValue tableValue, AbstractTableInput tableInput) {
        // The first row's manager is made from the table's controls, and each later row's is made
        // from that one. A table with no rows runs nothing.
        ControlValueFormulasManager prototype = null;
        for (SFormValue row : tableValue.getRows()) {
            // Set before the row's manager is made, so its formulas can reach the form holding the
            // table.
            row.setParentValue(tableValue.getParentValue());
            ControlValueFormulasManager manager = prototype == null
                    ? new ControlValueFormulasManager(tableInput.getControls(), row)
                    : new ControlValueFormulasManager(prototype, row);
            if (prototype == null) {
                prototype = manager;
            }
            manager.recalculateAll();
        }
    }
}
