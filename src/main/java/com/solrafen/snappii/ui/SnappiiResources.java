package com.solrafen.snappii.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.solrafen.snappii.config.CanvasSettings;
import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * Scales sizes given on the app's design canvas (config CanvasSettings) to the screen: the canvas
 * width spans the screen width. Without canvas settings one canvas unit is one dp.
 */
public class SnappiiResources {

    private final CanvasSettings canvasSettings;
    private final Resources resources;
    private int orientation;
    private boolean orientationChanged;
    /**
     * Screen pixels per canvas unit. For example, a 320-unit canvas on a 1080-pixel-wide screen
     * gives 3.375.
     */
    private double scale;

    public SnappiiResources(CanvasSettings canvasSettings, Resources resources) {
        this.canvasSettings = canvasSettings;
        this.resources = resources;
        this.orientation = resources.getConfiguration().orientation;
        this.scale = computeScale(resources.getDisplayMetrics());
    }

    /** Takes a new configuration: notes whether the screen turned and scales to its width. */
    public void updateConfiguration(Configuration configuration, DisplayMetrics displayMetrics) {
        // Compared with the orientation last seen. This is false after construction and holds only
        // until the next configuration.
        orientationChanged = configuration.orientation != orientation;
        orientation = configuration.orientation;
        // Recomputed on every configuration because turning the screen changes its width. It uses
        // the metrics passed in, not those of resources.
        scale = computeScale(displayMetrics);
    }

    public boolean isOrientationChanged() {
        return orientationChanged;
    }

    /** Screen pixels per canvas unit. */
    public double getScale() {
        return scale;
    }

    /** A font size of the canvas, in screen pixels. */
    public float getFontSize(float fontSize) {
        // Not rounded: 12 at scale 3.375 gives 40.5.
        return (float) (fontSize * scale);
    }

    /** The frame scaled to screen pixels. */
    public SnappiiFrame getSnappiiFrame(SnappiiFrame frame) {
        // All four values use one factor, so the canvas proportions are kept. A new frame is
        // returned and the argument is left unchanged.
        return new SnappiiFrame((float) (frame.getX() * scale), (float) (frame.getY() * scale),
                (float) (frame.getWidth() * scale), (float) (frame.getHeight() * scale));
    }

    public Resources getResources() {
        return resources;
    }

    private double computeScale(DisplayMetrics displayMetrics) {
        // A width of zero or less would break the division, so one unit becomes one dp.
        if (canvasSettings == null || canvasSettings.getWidth() <= 0) {
            return displayMetrics.density;
        }
        return (double) displayMetrics.widthPixels / canvasSettings.getWidth();
    }
}
