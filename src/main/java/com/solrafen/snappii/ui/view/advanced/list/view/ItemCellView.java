/*
 * Root view of a list cell that can force its size. A positive width or height in dp, set from the
 * control, is converted to pixels and replaces the parent's measure spec with an exact one. A
 * value of 0 or less keeps the size the parent asks for.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Root of a list cell; a width or height set from the control (in dp, 0 = as laid out) fixes
 * its size.
 */
public class ItemCellView extends FrameLayout {

    private int cellViewWidth;
    private int cellViewHeight;

    public ItemCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCellViewWidth(int width) {
        cellViewWidth = width;
        // Asks for a new layout so the size takes effect without waiting for another change.
        requestLayout();
    }

    public void setCellViewHeight(int height) {
        cellViewHeight = height;
        requestLayout();
    }

    private int toPx(int dp) {
        // Example: 48 dp at density 2.0 gives 96 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (cellViewWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(toPx(cellViewWidth), MeasureSpec.EXACTLY);
        }
        if (cellViewHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(toPx(cellViewHeight), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
