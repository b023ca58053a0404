package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

/**
 * A control that shows an image, scaled as the config says.
 */
public interface Scalable {

    /**
     * LocationInput and VideoInput answer FIT_CENTER when the config names none.
     */
    ImageView.ScaleType getImageScaleType();
}
