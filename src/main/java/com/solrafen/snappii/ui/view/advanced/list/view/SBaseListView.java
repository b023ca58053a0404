package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base of the views that show a data list.
 */
public abstract class SBaseListView<T> extends FrameLayout {

    public SBaseListView(Context context) {
        super(context);
    }

    /**
     * Told when the user starts a search of a list.
     */
    public interface SearchListener {
        void onSearchStarted(String query, String columnName);
    }
}
