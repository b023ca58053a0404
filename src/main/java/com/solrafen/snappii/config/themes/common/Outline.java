package com.solrafen.snappii.config.themes.common;

import java.io.Serializable;

/**
 * The border of an input: its kind ("border"), colours for the normal states and the required
 * state, and its width.
 */
public class Outline implements Serializable {

    private String type;
    private Color normalColor;
    private Color normalColor2;
    private Color requiredColor;
    private int width;

    /**
     * Three colours of one type in a row, so a swapped argument compiles: normal, second normal,
     * required, then width.
     */
    public Outline(String type, Color normalColor, Color normalColor2, Color requiredColor, int width) {
        this.type = type;
        this.normalColor = normalColor;
        this.normalColor2 = normalColor2;
        this.requiredColor = requiredColor;
        this.width = width;
    }

    public String getType() {
        return type;
    }

    public Color getNormalColor() {
        return normalColor;
    }

    public Color getNormalColor2() {
        return normalColor2;
    }

    public Color getRequiredColor() {
        return requiredColor;
    }

    public int getWidth() {
        return width;
    }
}
