package com.solrafen.snappii.config.controls;

import android.widget.ImageView;

/**
 * A bar code or QR code scanned with the camera.
 */
public class CodeInput extends FormInput implements Scalable {

    /**
     * It is FIT_CENTER unless the config names another scale type.
     */
    private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * This is false when the config omits it.
     */
    private boolean qrCode;

    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public boolean isQRCode() {
        return qrCode;
    }
}
