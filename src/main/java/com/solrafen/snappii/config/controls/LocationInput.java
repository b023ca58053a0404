package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

/**
 * A place, shown as a map image.
 */
public class LocationInput extends FormInput implements Scalable {

    /**
     * FIT_CENTER when the config sets no scale type.
     */
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }
}
