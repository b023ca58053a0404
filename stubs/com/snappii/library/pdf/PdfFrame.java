// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: where on a PDF page an overlay stands, in PDF points from the page's top left.
package com.snappii.library.pdf;

import java.io.Serializable;

public class PdfFrame implements Serializable {

    private float x;
    private float y;
    private float width;
    private float height;

    public PdfFrame() {
    }

    public PdfFrame(float x, float y, float width, float height) {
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
