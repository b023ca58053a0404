package com.solrafen.snappii.ui.view.PDFForms;

/**
 * One fillable field of a PDF document: its id, title, size in points and kind.
 */
public class PdfField {
    public int fieldId;
    public String title;
    public int width;
    public int height;
    public FieldType itemType = FieldType.TEXT;
}
