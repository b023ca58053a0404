/*
 * Hosts a row of selectable tabs along the bottom of the screen, with an optional shadow strip
 * above the row. Tabs are created with newTab, filled through Tab's chained setters and then
 * added. Adding a tab builds a FixedTabView in the container and records the tab with its
 * position. A tap on a tab view, or a call to Tab.select, goes to selectTab, which updates every
 * view's selected state and then tells the listener which tab lost the selection and which gained
 * it. Colors and background set on the bar are copied into each Tab when it is created, so they
 * must be set before newTab.
 */
package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.solrafen.snappii.R;

import java.util.ArrayList;
import java.util.Iterator;

public class BottomNavigationBar extends FrameLayout {

    private int mode;
    private final ArrayList<Tab> tabs;
    private OnTabSelectedListener onTabSelectedListener;
    /**
     * The tab last passed to selectTab, or null before any selection and after removeAllTabs; it
     * is compared by identity to tell a reselect from a change.
     */
    private Tab selectedTab;
    /**
     * Read from the shadowEnabled attribute in the constructor, defaulting to true; it decides
     * whether the shadow view is created and whether the tab row gets a top margin.
     */
    private boolean mShadowEnabled = true;

    private final TabsContainer tabContainer;
    private ColorStateList tabTextColors;
    private ColorStateList tabIconTintColors;
    private StateListDrawable tabBackgroundDrawable;

    /**
     * Created on the first addTab and shared by every tab view; it relies on each clicked view
     * being a FixedTabView.
     */
    private View.OnClickListener tabClickListener;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        // The styled attributes are read once here, and the array is recycled in the finally block
        // so it is released even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.BottomNavigationBar, 0, 0);
        try {
            // first attribute of the BottomNavigationBar styleable: shadow on/off
            mShadowEnabled = a.getBoolean(R.styleable.BottomNavigationBar_shadowEnabled, true);
        } finally {
            a.recycle();
        }

        this.tabs = new ArrayList<>();

        int height = getResources().getDimensionPixelSize(com.snappii.construction_photos_app.R.dimen.nav_bottom_height);
        int shadowHeight = getResources().getDimensionPixelSize(com.snappii.construction_photos_app.R.dimen.nav_bottom_shadow_height);

        if (mShadowEnabled) {
            View shadowView = new View(context);
            shadowView.setBackgroundResource(com.snappii.construction_photos_app.R.drawable.navigation_bottom_shadow);
            LayoutParams shadowParams = new LayoutParams(LayoutParams.MATCH_PARENT, shadowHeight);
            shadowParams.gravity = Gravity.TOP;
            addView(shadowView, shadowParams);
        }

        this.tabContainer = new FixedTabContainer(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.BOTTOM;
        // The shadow's height is reserved above the row as a top margin only when the shadow view
        // exists.
        if (mShadowEnabled) params.topMargin = shadowHeight;
        addView(this.tabContainer.getView(), params);
    }

    public void addTab(Tab tab) {
        addTab(tab, false);
    }

    public void addTab(Tab tab, boolean setSelected) {
        // A Tab keeps the bar that created it, so only tabs made by this bar's newTab are
        // accepted.
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different BottomNavigationBar.");
        }

        // Position -1 appends the view at the end of the container, which matches configureTab
        // appending the tab at tabs.size().
        addTabView(tab, -1, setSelected);
        configureTab(tab, tabs.size());
        // The view was already marked selected by addTabView; select() still runs so that
        // selectedTab is set, the other views are cleared and the listener is told.
        if(setSelected) {
            tab.select();
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.onTabSelectedListener = listener;
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public Tab getTabAt(int index) {
        return tabs.get(index);
    }

    public int getSelectedTabPosition() {
        return selectedTab != null ? selectedTab.getPosition() : -1;
    }

    public void removeAllTabs() {
        // No listener callback fires here; each removed tab's position is reset to -1 and the
        // selection is dropped silently.
        removeAllTabView();

        Iterator<Tab> i = tabs.iterator();
        while (i.hasNext()) {
            Tab tab = i.next();

            tab.setPosition(-1);
            i.remove();
        }

        selectedTab = null;
    }

    public void setTabMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
        }
    }

    public int getTabMode() {
        return mode;
    }

    // only for internal use
    private void configureTab(Tab tab, int position) {
        // Inserts at position and renumbers every later tab so positions match list indexes;
        // inserting at 1 into three tabs moves the old tabs 1 and 2 to 2 and 3. From addTab the
        // position is tabs.size(), so the loop runs zero times.
        tab.setPosition(position);
        tabs.add(position, tab);

        final int count = tabs.size();
        for (int i = position + 1; i < count; i++) {
            tabs.get(i).setPosition(i);
        }
    }

    //for internal use
    private void addTabView(Tab tab, int position, boolean setSelected) {
        if (tabClickListener == null) {
            tabClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast holds because the container creates every child as a FixedTabView;
                    // going through Tab.select makes a tap follow the same path as a selection
                    // made in code.
                    FixedTabView tabView = (FixedTabView) v;
                    tabView.getTab().select();
                }
            };
        }
        tabContainer.addTabView(tab, tabClickListener, setSelected, position);
    }

    // for internal use
    private void removeAllTabView() {
        tabContainer.removeAllViews();
        requestLayout();
    }

    private void setSelectedTabView(int position){
        final int tabCount = tabContainer.getChildViewCount();
        // Every view is set so that only the target is selected, even when the target view was
        // already selected (a tab added as selected), so no other view stays selected.
        if (position >= 0 && position < tabCount) {
            for (int i = 0; i < tabCount; i++) {
                View child = tabContainer.getChildViewAt(i);
                final boolean isSelected = i == position;
                child.setSelected(isSelected);
            }
        }
    }

    //for internal use
    /* package */ void selectTab(Tab tab) {
        final Tab currentTab = this.selectedTab;
        // Identity comparison: choosing the current tab again only reports onTabReselected and
        // leaves the views unchanged.
        if (currentTab == tab) {
            if (currentTab != null) {
                if (onTabSelectedListener != null) {
                    onTabSelectedListener.onTabReselected(currentTab);
                }
            }
        } else {
            // A null tab gives -1, which setSelectedTabView ignores, so the view states stay as
            // they are while selectedTab becomes null.
            final int newPosition = tab != null ? tab.getPosition() : -1;
            setSelectedTabView(newPosition);

            // Views are updated before any callback, and the unselect is reported before the
            // select, so a listener sees the old tab leave before the new one arrives.
            if (currentTab != null) {
                if (onTabSelectedListener != null) {
                    onTabSelectedListener.onTabUnselected(currentTab);
                }
            }
            this.selectedTab = tab;
            if (this.selectedTab != null) {
                if (onTabSelectedListener != null) {
                    onTabSelectedListener.onTabSelected(this.selectedTab);
                }
            }
        }
    }

    /**
     * Applies only to tabs created after this call, because Tab copies the value in its
     * constructor.
     */
    public void setTabTextColors (ColorStateList textColors) {
        this.tabTextColors = textColors;
    }

    public void setTabIconTintColors (ColorStateList tabIconTintColors) {
        this.tabIconTintColors = tabIconTintColors;
    }

    /**
     * Each tab view gets its own drawable built from this selector's constant state through
     * Tab.getBackgroundDrawable, so the views do not share one drawable object.
     */
    public void setTabBackground(StateListDrawable selector) {
        this.tabBackgroundDrawable = selector;
    }

    /**
     * On a change the calls arrive as onTabUnselected and then onTabSelected; choosing the current
     * tab again gives onTabReselected alone.
     */
    public interface OnTabSelectedListener {

        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /**
     * FixedTabView reads these values once when it is constructed, so setters called after addTab
     * do not change the view that is already shown.
     */
    public static final class Tab {

        private final BottomNavigationBar parent;

        /**
         * Stays -1 until configureTab places the tab, and is set back to -1 by removeAllTabs.
         */
        private int position = -1;
        private Object tag;
        private Drawable icon;
        private String title;
        private Integer badge;
        private Typeface typeface;
        private ColorStateList textColors;
        private ColorStateList iconTintColors;
        private StateListDrawable backgroundDrawable;

        Tab(BottomNavigationBar parent) {
            this.parent = parent;
            this.iconTintColors = parent.tabIconTintColors;
            this.textColors = parent.tabTextColors;
            this.backgroundDrawable = parent.tabBackgroundDrawable;
        }

        public Object getTag() {
            return tag;
        }

        public Tab setTag(Object tag) {
            this.tag = tag;

            return this;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getPosition() {
            return position;
        }

        void setPosition(int position) {
            this.position = position;
        }

        public String getTitle() {
            return title;
        }

        public Integer getBadge() {
            return badge;
        }

        public Tab setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Tab setTitle(String title) {
            this.title = title;
            return this;
        }

        public Tab setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public void select() {
            parent.selectTab(this);
        }

        public Drawable getBackgroundDrawable() {
            return this.backgroundDrawable == null
                    ? null
                    : this.backgroundDrawable.getConstantState().newDrawable();
        }

        public ColorStateList getTextColors() {
            return this.textColors;
        }

        public ColorStateList getIconTintList() {
            return this.iconTintColors;
        }

        public Typeface getTypeface() {
            return this.typeface;
        }
    }
}
