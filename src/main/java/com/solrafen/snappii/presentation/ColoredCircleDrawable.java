/*
 * Paints a filled, anti-aliased circle in one colour and then draws a wrapped drawable inside it,
 * shrunk on each side by the inner padding. Alpha reaches both layers, while a colour filter
 * reaches only the wrapped one.
 */
package com.solrafen.snappii.presentation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an icon on a filled circle of one colour, the icon inset by the inner padding.
 */
public class ColoredCircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable inner;
    private int innerPadding;

    public ColoredCircleDrawable(int color, Drawable inner) {
        this.inner = inner;
        paint.setColor(color);
    }

    public void setInnerPadding(int innerPadding) {
        this.innerPadding = innerPadding;
        // Re-runs the bounds logic so a padding change moves the inner drawable at once, without
        // waiting for new bounds.
        onBoundsChange(getBounds());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // For bounds 0,0,48,48 and padding 8 the inner drawable gets 8,8,40,40.
        inner.setBounds(bounds.left + innerPadding, bounds.top + innerPadding,
                bounds.right - innerPadding, bounds.bottom - innerPadding);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side, so on non-square bounds the circle fits the short
        // side and stays centred; for 48×32 the radius is 16.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, paint);
        inner.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        inner.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the inner drawable is filtered; the circle keeps its colour.
        inner.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The area outside the circle stays transparent, so the drawable can't report itself as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
