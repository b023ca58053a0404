package com.solrafen.snappii.ui;

import com.solrafen.snappii.config.controls.SnappiiFrame;

/**
 * The host activity of the app's views: it scales sizes of the design canvas to the screen.
 * Views cast their Context to it.
 */
public interface SnappiiContext {

    /**
     * getFontSize and getSnappiiFrame take canvas units and return screen pixels. Passing their
     * results back in scales twice.
     */
    SnappiiResources getSnappiiResources();

    /** Whether the last configuration change turned the screen. */
    boolean isOrientationChanged();

    /** A font size of the design canvas, in pixels of the screen. */
    float getFontSize(float fontSize);

    /** A frame of the design canvas, in pixels of the screen. */
    SnappiiFrame getSnappiiFrame(SnappiiFrame frame);
}
