/*
 * Turns the list's mode into four visibility flags that row holders read in setState. NONE shows
 * no controls. SELECTION shows the overlay and check box. EDIT also shows the edit and delete
 * buttons. Each constant's arguments follow the field order: overlay, selection, edit, delete.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

/**
 * Mode of the list cells: plain, selecting (check boxes) or editing (edit and delete buttons).
 */
public enum CellViewState {
    NONE(false, false, false, false),
    SELECTION(true, true, false, false),
    EDIT(true, true, true, true);

    private final boolean showOverlay;
    private final boolean showSelectionControl;
    private final boolean showEditControl;
    private final boolean showDeleteControl;

    CellViewState(boolean showOverlay, boolean showSelectionControl, boolean showEditControl,
                  boolean showDeleteControl) {
        this.showOverlay = showOverlay;
        this.showSelectionControl = showSelectionControl;
        this.showEditControl = showEditControl;
        this.showDeleteControl = showDeleteControl;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public boolean isShowSelectionControl() {
        return showSelectionControl;
    }

    public boolean isShowEditControl() {
        return showEditControl;
    }

    public boolean isShowDeleteControl() {
        return showDeleteControl;
    }
}
