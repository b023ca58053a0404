/*
 * Shows an image that Glide loads from the value's text, and clears the picture when the value is
 * empty or its text is blank.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.ImageView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/** A picture whose address is the value's text. */
public class SImageView extends SBaseControlView<SValue> {
    private final ImageView imageView;

    public SImageView(Context context, Control control) {
        super(context, control);
        imageView = new ImageView(context);
        // Lets the ImageView resize its bounds to keep the loaded image's aspect ratio.
        imageView.setAdjustViewBounds(true);
        addWidget(imageView);
    }

    @Override
    protected void showValue(SValue value) {
        // Setting a null drawable here keeps an image from an earlier value from staying on screen
        // after the value is cleared.
        if (value.isEmpty() || StringUtils.isBlank(value.getTextValue())) {
            imageView.setImageDrawable(null);
        } else {
            GlideApp.with(getContext()).load(value.getTextValue()).into(imageView);
        }
    }
}
