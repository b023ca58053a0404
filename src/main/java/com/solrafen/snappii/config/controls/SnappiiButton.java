package com.solrafen.snappii.config.controls;

import com.snappii.library.pdf.PdfFrame;

/**
 * A button; it may stand on a PDF page.
 */
public class SnappiiButton extends Control implements PdfControl {

    /**
     * Null unless the config gives an image.
     */
    private String imageUrl;
    /**
     * Null when the button has no place on a PDF page.
     */
    private PdfFrame pdfFrame;
    /** The form a tap opens, null for none. */
    private String navigateTo;

    public String getImageUrl() {
        return imageUrl;
    }

    public PdfFrame getPdfFrame() {
        return pdfFrame;
    }

    public String getNavigateTo() {
        return navigateTo;
    }
}
