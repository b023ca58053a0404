package com.solrafen.snappii.values;

/**
 * A value that points at a file: a local path, a file:// or drawable:// URI, or a remote URL.
 */
public class SFileValue extends SValue {

    private String path;

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
