package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Body of a gallery or list (its rows in a RecyclerView) placed inside the pull-down wrapper.
 */
public class SAdvancedListSubViewBase extends FrameLayout {

    private final RecyclerView recyclerView;

    public SAdvancedListSubViewBase(Context context, RecyclerView.LayoutManager layoutManager) {
        super(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** The first row in view, 0 when none is laid out. */
    public int getFirstVisiblePosition() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // findFirstVisibleItemPosition gives NO_POSITION (-1) when no row is laid out, and max
        // turns that into 0. A GridLayoutManager is also a LinearLayoutManager.
        return manager instanceof LinearLayoutManager
                ? Math.max(0, ((LinearLayoutManager) manager).findFirstVisibleItemPosition()) : 0;
    }
}
