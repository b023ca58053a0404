package com.solrafen.snappii.config.themes.common;

import java.io.Serializable;

/**
 * The text colour and size of an input.
 */
public class Font implements Serializable {

    private Color color;
    private int size;

    /**
     * Neither argument is checked; a null colour is stored as given.
     */
    public Font(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }
}
