package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/** Takes the toolbar items that the views of a form page ask for. */
public interface AppMenuProvider {
    void addCustomMenuItem(CustomMenuItem customMenuItem);

    void addCustomMenuItems(List<CustomMenuItem> customMenuItems);

    /**
     * Removes every item, whichever method added it.
     */
    void clearAllCustomMenuItems();
}
