package com.solrafen.snappii.config.controls;

import com.snappii.library.pdf.PdfFrame;

/**
 * A control that can stand on a page of a PDF form.
 */
public interface PdfControl {

    /** Where it stands on the PDF page; null when it has no place there. */
    PdfFrame getPdfFrame();
}
