package com.solrafen.snappii.imageloader;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints drawables by state.
 */
public final class Tinter {

    private Tinter() {
    }

    /** The drawable, mutated so that drawables sharing its state keep theirs, tinted per state. */
    public static Drawable tint(Drawable drawable, ColorStateList colors) {
        // Without mutate(), the tint would also reach every drawable that shares this one's
        // constant state. wrap() lets older platforms take a tint list.
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(tinted, colors);
        return tinted;
    }
}
