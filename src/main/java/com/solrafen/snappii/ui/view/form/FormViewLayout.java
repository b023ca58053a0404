package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Root of a form screen: the form view and, above it (0) or below it (1), an extra view such as a
 * banner.
 */
public class FormViewLayout extends LinearLayout {
    private int additionalViewPosition = 0;

    public FormViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdditionalViewPosition(int position) {
        additionalViewPosition = position;
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        // The first child and any FormView keep the index given; every later extra view goes first
        // (0) or last (-1 appends).
        if (getChildCount() > 0 && !(child instanceof FormView)) {
            index = additionalViewPosition == 1 ? -1 : 0;
        }
        super.addView(child, index, params);
    }
}
