package com.solrafen.snappii.config.controls;

/**
 * A PDF form: its inputs stand on the pages of a PDF document.
 */
public class PdfForm extends PdfFormControl {

    /**
     * False unless the config sets it.
     */
    private boolean viewAsPdf;
    /** URL of the PDF document whose pages the form's inputs stand on. */
    private String pdfUrl;

    /** Whether it opens on the PDF rather than on the plain form. */
    public boolean isViewAsPdf() {
        return viewAsPdf;
    }

    /**
     * Null when the config gives no URL.
     */
    public String getPdfUrl() {
        return pdfUrl;
    }
}
