/*
 * Lays out tab views side by side, all with one shared width. onMeasure divides the available
 * width evenly among the visible children, clamps that width between the min and max dimensions,
 * measures each child to exactly that width, and stores half of the leftover width as padding.
 * onLayout then places the children left to right starting from that padding, which centers the
 * row. Adding a tab creates a FixedTabView wired to the given click listener.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.snappii.construction_photos_app.R;

final class FixedTabContainer extends ViewGroup implements TabsContainer {

    /**
     * Left offset of the first tab, written by onMeasure and read by onLayout; it keeps its
     * previous value whenever onMeasure returns early.
     */
    private int padding = 0;

    private final int maxTabWidth;
    private final int minTabWidth;

    FixedTabContainer(Context context) {
        super(context);

        Resources res = getResources();
        maxTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_max_width);
        minTabWidth = res.getDimensionPixelSize(R.dimen.nav_bottom_fixed_min_width);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        // padding comes from the last onMeasure. It is negative when tabs are wider than the bar,
        // so the row overflows equally on both sides. Children are placed relative to this view.
        int origin = padding;
        for (int i = 0, count =  getChildCount(); i < count; ++i) {
            View v = getChildAt(i);
            if (v == null || v.getVisibility() == GONE) continue;
            int width = v.getMeasuredWidth();
            // Every child gets the full height of this container, whatever height it was measured
            // to.
            setChildFrame(v, origin, 0, width, height);
            origin += width;
        }
    }

    private void setChildFrame(View child, int l, int t, int width, int height) {
        child.layout(l, t, l + width, t + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        final int width = getMeasuredWidth();
        // With no children or no width, nothing is measured and padding is left as it was.
        if (count == 0 || width == 0) {
            return;
        }
        // get how many tabs are displayed
        int visibleTabCount = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                visibleTabCount++;
            }
        }
        // if there are no visible tabs, return
        if (visibleTabCount == 0) {
            return;
        }
        // Integer division drops the remainder, which then ends up in extraWidth. Example: width
        // 1080 with 4 visible tabs gives 270; with a max of 168 the width becomes 168, extraWidth
        // is 408 and padding is 204. With width 300, 5 tabs and a min of 80, extraWidth is -100
        // and padding is -50.
        int tabWidth = width / visibleTabCount;
        if (tabWidth <= 0) {
            return;
        }
        if (tabWidth < minTabWidth) {
            tabWidth = minTabWidth;
        } else if (tabWidth > maxTabWidth) {
            tabWidth = maxTabWidth;
        }
        int extraWidth;
        extraWidth = width - (tabWidth * visibleTabCount);
        padding = (extraWidth / 2);
        // measure visible tabs with the same exact width
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                // The layout params are rewritten as well, so they agree with the exact width
                // measured here.
                layoutParams.width = tabWidth;
                child.measure(MeasureSpec.makeMeasureSpec(tabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }

    @Override
    public void addTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener, boolean setSelected, int position) {
        View tabView = createTabView(tab, listener);
        // A position of -1 makes ViewGroup append the view after the existing ones.
        addView(tabView, position, createLayoutParamsForTabs());
        if (setSelected) {
            // Only this new view is marked here; clearing the other views is left to
            // BottomNavigationBar's own selection step.
            tabView.setSelected(true);
        }
    }

    @Override
    public int getChildViewCount() {
        return getChildCount();
    }

    @Override
    public View getChildViewAt(int index) {
        return getChildAt(index);
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
    }

    private View createTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener) {
        FixedTabView tabView = new FixedTabView(getContext(), tab);
        tabView.setFocusable(true);
        tabView.setOnClickListener(listener);

        return tabView;
    }

    private ViewGroup.LayoutParams createLayoutParamsForTabs() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup getView() {
        return this;
    }
}
