package com.solrafen.snappii.ui.view.advanced.list.presenter;

/**
 * Items of a list, each of which may be checked.
 */
public interface CheckableDataProvider<T> {

    /**
     * Positions index the same items as getItem and isItemChecked.
     */
    T getItem(int position);

    int getCount();

    /**
     * The checked state of the item that getItem returns for the same position.
     */
    boolean isItemChecked(int position);
}
