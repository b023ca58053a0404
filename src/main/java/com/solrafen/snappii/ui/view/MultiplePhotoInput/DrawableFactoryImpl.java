package com.solrafen.snappii.ui.view.MultiplePhotoInput;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.solrafen.snappii.config.themes.InputTheme;
import com.solrafen.snappii.config.themes.common.CornerRadius;
import com.solrafen.snappii.config.themes.common.Outline;
import com.solrafen.snappii.ui.view.CustomViewStates;

/**
 * Drawables of the photo grid from the control's input theme, sized by the screen scale: the
 * frame of a cell (the theme's required border while the input is required and empty).
 */
public class DrawableFactoryImpl {

    private final double scale;
    private final InputTheme inputTheme;

    public DrawableFactoryImpl(double scale, InputTheme inputTheme) {
        this.scale = scale;
        this.inputTheme = inputTheme;
    }

    public Drawable createCellBackground() {
        Outline outline = inputTheme.getOutline();
        StateListDrawable background = new StateListDrawable();
        background.addState(CustomViewStates.REQUIRED_STATE_SET,
                createShape(outline != null ? outline.getRequiredColor().getValue() : 0));
        background.addState(StateSet.WILD_CARD,
                createShape(outline != null ? outline.getNormalColor().getValue() : 0));
        return background;
    }

    private Drawable createShape(int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        if (inputTheme.getBackgroundColor() != null) {
            shape.setColor(inputTheme.getBackgroundColor().getValue());
        }
        CornerRadius radius = inputTheme.getCornerRadius();
        if (radius != null) {
            float tl = (float) (radius.getTopLeft() * scale);
            float tr = (float) (radius.getTopRight() * scale);
            float br = (float) (radius.getBottomRight() * scale);
            float bl = (float) (radius.getBottomLeft() * scale);
            shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
        }
        Outline outline = inputTheme.getOutline();
        if (outline != null && outline.getWidth() > 0) {
            shape.setStroke(Math.max(1, (int) (outline.getWidth() * scale)), borderColor);
        }
        return shape;
    }
}
