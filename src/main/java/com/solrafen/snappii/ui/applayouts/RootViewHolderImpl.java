package com.solrafen.snappii.ui.applayouts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.snappii.construction_photos_app.R;

/**
 * The views of the main screen's layout, app_activity_layout.
 */
public class RootViewHolderImpl {

    private final ViewGroup root;

    public RootViewHolderImpl(ViewGroup root) {
        this.root = root;
    }

    public ViewGroup getRootView() {
        return root;
    }

    public Toolbar getToolbar() {
        // Each getter searches the root on every call and returns null when the layout has no view
        // with that id.
        return root.findViewById(R.id.toolbar);
    }

    /** The progress overlay, a direct child of the root. */
    public View getProgressLayout() {
        return root.findViewById(R.id.loader);
    }

    public ProgressBar getProgressBar() {
        return root.findViewById(R.id.loader_progress);
    }

    public TextView getProgressLabel() {
        return root.findViewById(R.id.loader_label);
    }

    /** Where the navigation (tab bar or side menu) goes. */
    public ViewGroup getNavigationContainer() {
        return root.findViewById(R.id.navigation_container);
    }
}
