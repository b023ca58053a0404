/*
 * Base of every list row holder. The adapter binds a row by calling setValues with the row's value
 * and position, which subclasses use for the alternating background. It calls setState with the
 * list's mode, the check state and the edit permissions. Taps go to the listener, which stays null
 * until setListener is called.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Holder of one list row, told the row's values and the list's mode.
 */
public abstract class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {

    /** Told of taps on the row. */
    public interface CellViewListener {
        void onClick(CellViewHolder holder);

        void onDeleteClick(CellViewHolder holder);

        void onEditClick(CellViewHolder holder);

        void onCheckChanged(CellViewHolder holder, boolean checked);

        void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view);
    }

    protected CellViewListener listener;
    protected final CellViewBackgroundProvider backgroundProvider;

    public CellViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(itemView);
        this.backgroundProvider = backgroundProvider;
    }

    public void setListener(CellViewListener listener) {
        this.listener = listener;
    }

    public abstract void setValues(SFormValue formValue, int position);

    public abstract void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions permissions);

    public abstract void performCalculations(String key);

    /**
     * Returns false unless a subclass overrides it.
     */
    @Override
    public boolean onSButtonClick(SView view) {
        return false;
    }
}
