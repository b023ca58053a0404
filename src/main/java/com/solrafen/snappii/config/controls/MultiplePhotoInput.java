/*
 * Holds the settings of a photo-set input as given by the config: whether it can be changed, how
 * photos may be added, what may be done to photos already in it, and at what size they are kept.
 */
package com.solrafen.snappii.config.controls;

/**
 * A set of photos.
 */
public class MultiplePhotoInput extends FormInput {

    /**
     * With no initializers, each flag starts false and the resolution 0, the original size.
     */
    private boolean readOnly;
    private boolean allowTakePhoto;
    private boolean allowChooseFromLibrary;
    private boolean sharePermission;
    private boolean deletePermission;
    private boolean editPermission;
    private int resolution;

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAllowTakePhoto() {
        return allowTakePhoto;
    }

    public boolean isAllowChooseFromLibrary() {
        return allowChooseFromLibrary;
    }

    public boolean hasSharePermission() {
        return sharePermission;
    }

    public boolean hasDeletePermission() {
        return deletePermission;
    }

    public boolean hasEditPermission() {
        return editPermission;
    }

    /** 0 for the original size, 1 to 3 for 1920, 1280 and 640 pixels. */
    public int getResolution() {
        return resolution;
    }
}
