package com.solrafen.snappii.utils;

import android.graphics.Color;

/**
 * Colours for drawing several routes on one map.
 */
public final class ColorUtils {

    private static final int[] COLORS = {
            Color.BLUE, Color.RED, Color.rgb(0, 150, 0), Color.MAGENTA, Color.rgb(255, 140, 0),
            Color.CYAN, Color.rgb(128, 0, 128), Color.rgb(139, 69, 19)
    };

    /**
     * Shared by all callers; getNextColor is synchronized so concurrent callers each get the next
     * colour.
     */
    private static int next = 0;

    private ColorUtils() {
    }

    /** The colours in turn, starting again after the last. */
    public static synchronized int getNextColor() {
        int color = COLORS[next];
        // After the eighth colour, next wraps back to 0.
        next = (next + 1) % COLORS.length;
        return color;
    }

    /**
     * Doesn't move the rotation.
     */
    public static int getDefaultColor() {
        return COLORS[0];
    }
}
