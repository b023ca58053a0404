/*
 * Holds the paging spinner row: it only takes the alternating background for its position, and
 * mode and calculations do nothing because the row has no controls.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.snappii.values.SFormValue;

/**
 * Holder of the paging spinner row; it shows no values.
 */
public class ProgressViewHolder extends CellViewHolder {

    public ProgressViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(backgroundProvider, itemView);
    }

    @Override
    public void setValues(SFormValue formValue, int position) {
        itemView.setBackground(backgroundProvider.getBackground(position));
    }

    @Override
    public void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions permissions) {
    }

    @Override
    public void performCalculations(String key) {
    }
}
