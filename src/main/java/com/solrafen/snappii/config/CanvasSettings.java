package com.solrafen.snappii.config;

/**
 * The size of the canvas the app was designed on; sizes in the config are scaled from it to the
 * screen.
 */
public class CanvasSettings {

    /**
     * In design units; 0 when the config omits the canvas size.
     */
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
