package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

/**
 * Makes the holders of data rows and of the paging spinner row.
 */
public interface CellViewHolderFactory {

    CellViewHolder createDataHolder(ItemCellView view);

    /**
     * The holder of the spinner row, which shows no data.
     */
    CellViewHolder createProgressHolder(View view);
}
