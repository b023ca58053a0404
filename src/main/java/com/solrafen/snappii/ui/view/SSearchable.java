package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;

/**
 * A control view that can start a search.
 */
public interface SSearchable {

    /**
     * A search started in this view goes to the listener given here.
     */
    void setSearchListener(SBaseListView.SearchListener listener);
}
