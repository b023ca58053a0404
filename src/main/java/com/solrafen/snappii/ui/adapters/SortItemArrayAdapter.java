/*
 * Adapts a list of SortOption objects that the caller owns. Each row is built fresh in getView.
 * Edits from the check box, the direction label and onDrop are written straight into those options
 * and that list, so getSortOptionList returns the result.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * Rows of sort options: a grip, a check box that turns the option on, the field name and its
 * direction (a tap on the direction flips it). Rows are reordered by dropping them.
 */
public class SortItemArrayAdapter extends ArrayAdapter<SortOption> {
    private final List<SortOption> options;

    public SortItemArrayAdapter(Context context, DataSource dataSource, List<SortOption> options,
                                AdvancedControl control) {
        // Resource id 0 is passed because getView builds every row itself and never inflates one.
        // The same list goes to ArrayAdapter and is kept here, so onDrop's changes are what the
        // adapter shows.
        super(context, 0, options);
        this.options = options;
    }

    public List<SortOption> getSortOptionList() {
        return options;
    }

    /** Moves the option at from to to. */
    public void onDrop(int from, int to) {
        // Removing first shifts the later items down, so "to" is an index in the shortened list.
        // For example, [A,B,C] with from 0 and to 2 becomes [B,C] after the remove and [B,C,A]
        // after the insert.
        SortOption option = options.remove(from);
        options.add(to, option);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SortOption option = options.get(position);
        // convertView is ignored and a new row is made every time, so no listener carries over
        // from another option.
        LinearLayout row = new LinearLayout(getContext());
        int padding = Utils.getPixelsFromDp(getContext(), 8);
        row.setPadding(padding, padding, padding, padding);
        TextView grip = new TextView(getContext());
        grip.setText("\u2261");
        grip.setPadding(0, 0, padding * 2, 0);
        row.addView(grip);
        CheckBox check = new CheckBox(getContext());
        check.setChecked(option.isChecked());
        check.setText(option.getFieldId());
        check.setOnCheckedChangeListener((button, checked) -> option.setChecked(checked));
        row.addView(check, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final TextView direction = new TextView(getContext());
        direction.setText(directionText(option));
        // A tap flips the option and redraws only this label, without notifying the adapter.
        direction.setOnClickListener(v -> {
            option.setAscending(!option.isAscending());
            direction.setText(directionText(option));
        });
        row.addView(direction);
        return row;
    }

    private static String directionText(SortOption option) {
        return option.isAscending() ? Utils.getLocalString("ascending", "Ascending")
                : Utils.getLocalString("descending", "Descending");
    }
}
