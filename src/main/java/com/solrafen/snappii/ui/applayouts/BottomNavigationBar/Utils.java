package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * The animations of a tab when it is selected or unselected.
 */
final class Utils {

    /**
     * Milliseconds; moving and resizing take the same time.
     */
    private static final long DURATION = 150;

    private Utils() {
    }

    /** Moves the view up by the given pixels from its laid-out place (0 returns it there). */
    static void moveUpView(View view, int px) {
        // Negative because Y grows downward. Translation does not change layout, so neighbouring
        // views stay put.
        view.animate().translationY(-px).setDuration(DURATION).start();
    }

    static void changeTextSize(final TextView view, int fromPx, int toPx) {
        ValueAnimator animator = ValueAnimator.ofFloat(fromPx, toPx).setDuration(DURATION);
        // Pixel unit, so the animated values are not scaled again as sp.
        animator.addUpdateListener(a -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) a.getAnimatedValue()));
        animator.start();
    }
}
