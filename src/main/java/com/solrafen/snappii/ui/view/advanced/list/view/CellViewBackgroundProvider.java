package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Row backgrounds alternating between the list colour and the alternate list colour.
 */
public class CellViewBackgroundProvider {

    private final int color;
    private final int altColor;

    public CellViewBackgroundProvider(int color, int altColor) {
        this.color = color;
        this.altColor = altColor;
    }

    public Drawable getBackground(int position) {
        // Even positions get color and odd ones get altColor, so rows 0, 2 and 4 match. Each call
        // makes a new drawable.
        return new ColorDrawable(position % 2 == 0 ? color : altColor);
    }
}
