package com.solrafen.snappii.values;

/**
 * An uploaded document and the path of an image previewing it.
 */
public class SDocumentValue extends SFileValue {

    private String previewPath;

    public SDocumentValue() {
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public void setPreviewPath(String previewPath) {
        this.previewPath = previewPath;
    }
}
