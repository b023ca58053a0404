package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * A control view that puts items into the action bar menu.
 */
public interface WantToAppMenu {

    /**
     * All the items this view adds to the action bar menu.
     */
    List<CustomMenuItem> getCustomMenuItem();
}
