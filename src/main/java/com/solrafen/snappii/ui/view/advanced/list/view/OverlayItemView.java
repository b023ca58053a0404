/*
 * RelativeLayout used as a row overlay that adds a custom highlight drawable state and can move
 * its checkbox child to either side. setHighlight stores the flag and requests a drawable state
 * rebuild, and onCreateDrawableState then appends state_highlight while the flag is set, so state
 * lists that reference it react.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.snappii.construction_photos_app.R;

public class OverlayItemView extends RelativeLayout {
    private static final int[] STATE_HIGHLIGHT = {R.attr.state_highlight};

    private boolean isHighlight = false;

    private View checkbox;

    public OverlayItemView(Context context) {
        this(context, null);
    }

    public OverlayItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for STATE_HIGHLIGHT.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isHighlight) {
            mergeDrawableStates(drawableState, STATE_HIGHLIGHT);
        }
        return drawableState;
    }

    public void setHighlight(boolean highlight) {
        isHighlight = highlight;
        refreshDrawableState();
    }

    /**
     * Caches the checkbox on first lookup; returns early if there is none or its params are not
     * RelativeLayout params.
     */
    public void setCheckboxPosition(int position) {
        if (checkbox == null) {
            checkbox = findViewById(R.id.checkbox);
        }
        if (checkbox == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = checkbox.getLayoutParams();
        if (layoutParams == null || !(layoutParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }

        // position 1 places the checkbox on the right side
        final boolean right = position == 1;
        LayoutParams lp = (RelativeLayout.LayoutParams) layoutParams;
        // reset
        lp.addRule(ALIGN_PARENT_RIGHT, 0);
        lp.addRule(ALIGN_PARENT_LEFT, 0);
        // Both sides are cleared first because rules persist on the same params object across
        // calls.
        lp.addRule(right ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        // Start and end rules are also set on API levels above 17; when resolved they take
        // precedence over left and right, so the side is mirrored in right-to-left layouts.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(ALIGN_PARENT_START, 0);
            lp.addRule(ALIGN_PARENT_END, 0);
            lp.addRule(right ? ALIGN_PARENT_END : ALIGN_PARENT_START);
        }
        checkbox.setLayoutParams(layoutParams);
    }
}
