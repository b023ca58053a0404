package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.snappii.interfaces.Refreshable;

/**
 * Base of the views that show a data list, with a spinner over the list while it loads.
 */
public abstract class SBaseListView<T> extends FrameLayout implements Refreshable {

    private final ProgressBar progressBar;
    private boolean progressBarVisible = true;

    public SBaseListView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Whether the next loads show the spinner. */
    public void setProgressBarVisibility(boolean visible) {
        progressBarVisible = visible;
    }

    public void showLoading() {
        if (progressBarVisible) {
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void onDataLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    public boolean isProgressShown() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Told when the user starts a search of a list.
     */
    public interface SearchListener {
        void onSearchStarted(String query, String columnName);
    }
}
