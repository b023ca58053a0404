/*
 * Holds a rectangle as four floats, an x and y origin with a width and height, fixed once built
 * since there are no setters.
 */
package com.solrafen.snappii.config.controls;

/**
 * A rectangle on the design canvas: a control's place and size.
 */
public class SnappiiFrame {

    private float x;
    private float y;
    private float width;
    private float height;

    /**
     * Leaves all four values at 0, an empty rectangle at the origin.
     */
    public SnappiiFrame() {
    }

    public SnappiiFrame(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
