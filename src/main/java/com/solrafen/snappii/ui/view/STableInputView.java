/*
 * Lists a table input's rows as one line of text each, made by joining each row's non-empty cell
 * texts with commas. Tapping a row pushes a row form with a clone of that row and its index; the
 * Add button pushes a fresh row with position -1. The form manager gets the table's id and the
 * position as extras, and -1 selects the add navigation action instead of the edit one.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.STableInputValue;

/**
 * The rows of a table input, one line each; a tap on a row opens it in the row form, "Add" opens
 * an empty row form. The row form's value comes back as a result (FormView.onFormResult).
 */
public class STableInputView extends SBaseControlView<STableInputValue> {
    private final LinearLayout rowsView;

    public STableInputView(Context context, AbstractTableInput control) {
        super(context, control);
        setOrientation(VERTICAL);
        rowsView = new LinearLayout(context);
        rowsView.setOrientation(VERTICAL);
        // Added before the Add button, so the button always stays below the rows.
        addView(rowsView);
        Button add = new Button(context);
        // The label is looked up with Utils.getLocalString under the key "addButton", with "Add"
        // also passed.
        add.setText(Utils.getLocalString("addButton", "Add"));
        add.setOnClickListener(v -> openRow(new SFormValue(getControlId()), -1));
        addView(add);
    }

    @Override
    protected void showValue(STableInputValue value) {
        // The rows are rebuilt from scratch on every value, so rows that are no longer in the
        // value disappear.
        rowsView.removeAllViews();
        for (int i = 0; i < value.getRows().size(); i++) {
            final SFormValue row = value.getRows().get(i);
            // Copied into a final local so the click lambda captures this row's index.
            final int position = i;
            StringBuilder text = new StringBuilder();
            for (SValue cell : row.getValues()) {
                if (!cell.isEmpty() && cell.getTextValue() != null) {
                    // The separator is added only once text is not empty; cells "Ann", empty and
                    // "42" give "Ann, 42".
                    text.append(text.length() > 0 ? ", " : "").append(cell.getTextValue());
                }
            }
            TextView rowView = new TextView(getContext());
            rowView.setText(text);
            // The tapped row is passed as row.clone(getControlId()) together with its index in the
            // value's rows.
            rowView.setOnClickListener(v -> openRow(row.clone(getControlId()), position));
            rowsView.addView(rowView);
        }
    }

    private void openRow(SFormValue row, int position) {
        Bundle extras = new Bundle();
        extras.putString("tableId", getControlId());
        // Position -1 marks a new row; the same test below picks ENTER_TABLE_ADD_FORM for it and
        // ENTER_TABLE_EDIT_FORM for any other position.
        extras.putInt("position", position);
        SnappiiApplication.getFormManager().pushForm(row, position == -1
                ? NavigationAction.ENTER_TABLE_ADD_FORM : NavigationAction.ENTER_TABLE_EDIT_FORM, extras);
    }
}
