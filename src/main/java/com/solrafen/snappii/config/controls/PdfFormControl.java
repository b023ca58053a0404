package com.solrafen.snappii.config.controls;

/**
 * A form whose submission is a filled-in PDF document.
 */
public class PdfFormControl extends UniversalForm {

    /** Whether the control is a PDF form, or wraps one. */
    public static boolean isPdfFormControl(Control control) {
        return getPdfControl(control) != null;
    }

    /** The PDF form the control is or wraps; null when it is neither. */
    public static PdfFormControl getPdfControl(Control control) {
        // Checked first, so a PDF form that itself wraps a control is returned as is.
        if (control instanceof PdfFormControl) {
            return (PdfFormControl) control;
        }
        // Only one level of wrapping is looked at; a null control gives null.
        if (control != null && control.getWrappedControl() instanceof PdfFormControl) {
            return (PdfFormControl) control.getWrappedControl();
        }
        return null;
    }
}
