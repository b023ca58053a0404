package com.solrafen.snappii.config.themes.common;

import java.io.Serializable;

/**
 * The inner space of an input, clockwise from the top (top, right, bottom, left).
 */
public class Padding implements Serializable {

    private int top;
    private int right;
    private int bottom;
    private int left;

    /**
     * All four are int, so a swapped argument compiles; keep the order top, right, bottom, left.
     */
    public Padding(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }
}
