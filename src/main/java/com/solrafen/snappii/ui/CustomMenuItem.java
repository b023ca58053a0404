package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An action-bar item that a page view asks for.
 */
public class CustomMenuItem {

    public String title;
    public Drawable icon;
    public Runnable action;
    /**
     * Starts empty, never null. The icon may stay null.
     */
    public List<CustomMenuItem> subMenu = new ArrayList<>();

    public CustomMenuItem(String title, Runnable action) {
        this.title = title;
        this.action = action;
    }
}
