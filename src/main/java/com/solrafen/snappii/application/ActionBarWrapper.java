package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * One face over the framework and the AppCompat action bar.
 */
interface ActionBarWrapper {
    /**
     * Presenters style either kind of bar through this one face.
     */
    void setBackground(Drawable drawable);

    void setTitle(String title);

    void setDisplayHomeAsUpEnabled(boolean enabled);

    void show();

    void setTypeface(Typeface typeface);
}
