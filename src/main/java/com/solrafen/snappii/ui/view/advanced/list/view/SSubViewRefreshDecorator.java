package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daimajia.swipe.SwipeLayout;
import com.snappii.construction_photos_app.R;

/**
 * Pull-down-to-refresh wrapper: the list body is the surface, pulled down from the top over the
 * refresh bar.
 */
public class SSubViewRefreshDecorator extends SwipeLayout {

    private SAdvancedListSubViewBase subView;

    public SSubViewRefreshDecorator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the body into the surface, in place of the one before. */
    public void setSubView(SAdvancedListSubViewBase subView, FrameLayout.LayoutParams layoutParams) {
        FrameLayout surface = findViewById(R.id.gallery_surface);
        surface.removeAllViews();
        surface.addView(subView, layoutParams);
        this.subView = subView;
    }

    public int getFirstVisiblePosition() {
        return subView != null ? subView.getFirstVisiblePosition() : 0;
    }
}
