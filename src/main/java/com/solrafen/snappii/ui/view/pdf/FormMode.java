package com.solrafen.snappii.ui.view.pdf;

/** How a PDF form shows its pages: as a form or as the PDF with fields over it. */
public enum FormMode {
    /**
     * FORM stacks the control views; PDF shows the page with fields over it.
     */
    FORM,
    PDF
}
