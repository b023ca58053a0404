/*
 * Holds four integer corner radii for an input theme, fixed after construction since there are no
 * setters.
 */
package com.solrafen.snappii.config.themes.common;

import java.io.Serializable;

/**
 * The corner radii of an input, clockwise from the top left.
 */
public class CornerRadius implements Serializable {

    private int topLeft;
    private int topRight;
    private int bottomRight;
    private int bottomLeft;

    /**
     * Arguments run clockwise from the top left, unlike Padding's top, right, bottom, left;
     * swapping them rounds the wrong corners.
     */
    public CornerRadius(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    public int getTopLeft() {
        return topLeft;
    }

    public int getTopRight() {
        return topRight;
    }

    public int getBottomRight() {
        return bottomRight;
    }

    public int getBottomLeft() {
        return bottomLeft;
    }
}
