package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * The fillable fields of a PDF document, filled from other activities (camera, map picker).
 */
public class PdfViewerControl extends Control {

    /**
     * Starts empty; getFields hands out this list itself, not a copy.
     */
    private List<PdfField> fields = new ArrayList<>();

    public List<PdfField> getFields() {
        return fields;
    }
}
