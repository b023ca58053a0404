package com.solrafen.snappii.ui.applayouts.BottomNavigationBar;

import android.view.View;
import android.view.ViewGroup;

/**
 * The row that holds the tab views of a BottomNavigationBar.
 */
interface TabsContainer {
    void addTabView(BottomNavigationBar.Tab tab, View.OnClickListener listener, boolean setSelected, int position);

    int getChildViewCount();

    /**
     * Indexes run from 0 to getChildViewCount() - 1.
     */
    View getChildViewAt(int index);

    void removeViewAt(int index);

    void removeAllViews();

    ViewGroup getView();
}
