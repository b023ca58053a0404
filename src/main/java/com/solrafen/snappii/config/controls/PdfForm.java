package com.solrafen.snappii.config.controls;

/**
 * A PDF form: its inputs stand on the pages of a PDF document.
 */
public class PdfForm extends PdfFormControl {

    private boolean viewAsPdf;

    /** Whether it opens on the PDF rather than on the plain form. */
    public boolean isViewAsPdf() {
        return viewAsPdf;
    }
}
