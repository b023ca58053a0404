/*
 * A StateListDrawable that recolours itself through one colour filter. Each state change and each
 * colour setter re-runs applyColor. applyColor picks the press colour when the current state
 * contains pressed and the normal colour otherwise, and blends that colour with the mode fixed at
 * construction.
 */
package com.solrafen.snappii.ui.drawable;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

/**
 * A state list whose drawables are tinted with the press colour while pressed and with the normal
 * colour otherwise, blended by the given mode.
 */
public class CustomStateListDrawable extends StateListDrawable {

    private static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};

    private final PorterDuff.Mode mode;
    private int pressColor;
    /**
     * Both colours are 0 until their setters run, so a state change before that applies a filter
     * of colour 0.
     */
    private int normalColor;

    public CustomStateListDrawable(PorterDuff.Mode mode) {
        this.mode = mode;
    }

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
        applyColor(getState());
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        applyColor(getState());
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        applyColor(stateSet);
        return changed;
    }

    @Override
    public boolean isStateful() {
        // Reporting stateful makes the host forward state changes to onStateChange, so the filter
        // follows the pressed state even when none of the added drawables is stateful itself.
        return true;
    }

    private void applyColor(int[] stateSet) {
        // For example, a state of {pressed, enabled} matches and gives pressColor, while {enabled}
        // alone gives normalColor.
        int color = StateSet.stateSetMatches(PRESSED_STATE_SET, stateSet) ? pressColor : normalColor;
        setColorFilter(new PorterDuffColorFilter(color, mode));
    }
}
