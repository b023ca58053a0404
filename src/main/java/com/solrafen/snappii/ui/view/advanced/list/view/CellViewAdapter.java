package com.solrafen.snappii.ui.view.advanced.list.view;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

/**
 * Adapter of list cells, telling its listener what the user does with them.
 */
public interface CellViewAdapter {

    /** Told of taps on cells and their controls. */
    interface Listener {
        void onItemClick(int position);

        void onItemDelete(int position);

        void onItemEdit(int position);

        /**
         * checked is the state after the user's tap.
         */
        void onItemCheck(int position, boolean checked);

        void onSButtonClicked(int position, SFormValue formValue, SView view);
    }

    /** Which items the user may edit or delete. */
    interface EditPermissions {
        /**
         * Asked for each item. Edit and delete are separate, so one can be allowed without the
         * other.
         */
        boolean isAllowItemEdit(DatasourceItem item);

        boolean isAllowItemDelete(DatasourceItem item);
    }
}
