package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

/**
 * A photo taken or picked by the user.
 */
public class BasePhotoInput extends FormInput implements Scalable {

    /**
     * It is FIT_CENTER unless the config names another scale type.
     */
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * When it is not set, it is 0, the original size.
     */
    private int resolution;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    /** 0 for the original size, 1 to 3 for 1920, 1280 and 640 pixels. */
    public int getResolution() {
        return resolution;
    }
}
