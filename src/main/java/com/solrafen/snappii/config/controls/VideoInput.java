/*
 * Holds a recorded-video input's image scaling, FIT_CENTER unless set, and reports it through
 * Scalable.
 */
package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

/**
 * A video the user records.
 */
public class VideoInput extends FormInput implements Scalable {

    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }
}
