package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Kind of a PDF field, which picks the action that fills it.
 */
public enum FieldType {
    /** Plain text. */
    TEXT,
    /** A camera photo. */
    IMAGE,
    /** A map image of a picked location. */
    LOCATION,
    /** The address of a picked location, with its coordinates and map image. */
    TEXT_LOCATION
}
