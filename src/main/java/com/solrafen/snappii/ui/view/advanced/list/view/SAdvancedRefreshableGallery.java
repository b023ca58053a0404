/*
 * Base for gallery list views with swipe to refresh. One SSubViewRefreshDecorator, inflated in the
 * constructor, wraps the current sub view; opening its swipe layout disables swiping, marks the
 * refresh as swipe-driven and calls refresh. While that flag is set, showLoading hides the regular
 * progress bar, and onDataLoaded closes the wrapper, whose onClose re-enables swiping and clears
 * the flag.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daimajia.swipe.SwipeLayout;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.values.SValue;

public abstract class SAdvancedRefreshableGallery extends SBaseListView<SValue>
        implements SwipeLayout.SwipeDenier, SwipeLayout.SwipeListener {

    private SSubViewRefreshDecorator subViewWrapper;
    private boolean refreshingFromSwipe = false;

    public SAdvancedRefreshableGallery(Context context) {
        super(context);
        subViewWrapper = (SSubViewRefreshDecorator) LayoutInflater.from(context)
                .inflate(R.layout.gallery_swipe_layout, null);
        subViewWrapper.addSwipeListener(this);
        subViewWrapper.addSwipeDenier(this);
    }

    /**
     * Returns the same wrapper on every call, replacing its sub view with one sized to fill it.
     */
    protected SSubViewRefreshDecorator getSubViewWrapper(SAdvancedListSubViewBase subView) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        subViewWrapper.setSubView(subView, layoutParams);
        return subViewWrapper;
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        subViewWrapper.close();
    }

    @Override
    public void showLoading() {
        // The regular progress bar shows only for loads not started by a swipe.
        setProgressBarVisibility(!refreshingFromSwipe);
        super.showLoading();
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Swiping stays off until onClose, so a second pull cannot start another refresh while one
        // is running.
        layout.setSwipeEnabled(false);
        refreshingFromSwipe = true;
        refresh();
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {}

    @Override
    public void onClose(SwipeLayout layout) {
        layout.setSwipeEnabled(true);
        refreshingFromSwipe = false;

    }

    @Override
    public void onStartClose(SwipeLayout layout) {}

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {}


    @Override
    public boolean shouldDenySwipe(MotionEvent event) {
        // A swipe is allowed only when the wrapped list shows its first item at the top.
        return subViewWrapper.getFirstVisiblePosition() > 0;
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {}
}
