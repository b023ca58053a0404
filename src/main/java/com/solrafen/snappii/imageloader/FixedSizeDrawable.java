/*
 * The fixed width and height only answer size queries, while the bounds a layout sets are passed
 * on, so the wrapped drawable is stretched or shrunk to those bounds when drawn.
 */
package com.solrafen.snappii.imageloader;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and reports a fixed intrinsic size, so layouts size it the same whatever the
 * wrapped drawable's own size. Drawing, state, tint and alpha go to the wrapped drawable.
 */
public class FixedSizeDrawable extends Drawable implements Drawable.Callback {

    private final Drawable drawable;
    private final int width;
    private final int height;

    public FixedSizeDrawable(Drawable drawable, int width, int height) {
        this.drawable = drawable;
        this.width = width;
        this.height = height;
        // Registering as the wrapped drawable's callback lets its redraw and animation requests
        // reach this drawable's own callback.
        drawable.setCallback(this);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public Drawable mutate() {
        // Mutates the wrapped drawable but returns this wrapper, so callers keep the fixed size.
        drawable.mutate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Without this the wrapped drawable would keep its old bounds and draw in the wrong place.
        drawable.setBounds(bounds);
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returns whether the wrapped drawable changed, which tells the framework to redraw.
        return drawable.setState(state);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        drawable.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return drawable.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Ignores which drawable asked; any request from the wrapped drawable is passed up as this
        // drawable's own.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
