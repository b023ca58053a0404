package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.view.MenuItem;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import java.util.List;

/**
 * Shows the main screen's layout and its tabs from the config, and turns a picked tab into
 * TabBottomAppActivity.onTabChanged.
 */
public abstract class NavigationPresenter {

    protected final SnappiiAppModule appModule;
    protected final RootViewHolderImpl rootViewHolder;
    /**
     * Set in setup; null before it.
     */
    protected TabBottomAppActivity activity;

    protected NavigationPresenter(SnappiiAppModule appModule, RootViewHolderImpl rootViewHolder) {
        this.appModule = appModule;
        this.rootViewHolder = rootViewHolder;
    }

    protected List<Control> getTabs() {
        return appModule.getConfig().getTabs();
    }

    /** Attaches the layout and selects the current tab, or the first one on a first run. */
    public void setup(TabBottomAppActivity activity, FormManager formManager, String currentTabId) {
        this.activity = activity;
        activity.setContentView(rootViewHolder.getRootView());
        int index = 0;
        List<Control> tabs = getTabs();
        // Without a match the index stays 0; with duplicate ids the last match wins.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getControlId().equals(currentTabId)) {
                index = i;
            }
        }
        showTabs(tabs, index);
        // onTabChanged is called only when the first tab was picked as a fallback. With no tabs,
        // nothing is changed.
        if (!tabs.isEmpty() && !tabs.get(index).getControlId().equals(currentTabId)) {
            activity.onTabChanged(tabs.get(index).getControlId());
        }
    }

    protected abstract void showTabs(List<Control> tabs, int selected);

    public abstract int getCurrentTabIndex();

    /** True when the press was used, e.g. to close a side menu. */
    public boolean backButtonPressed() {
        return false;
    }

    public boolean optionsItemSelected(MenuItem item) {
        return false;
    }

    /** The up arrow shows below a tab's first form. */
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean firstFormForTab) {
        // On a tab's first form the up arrow is hidden.
        actionBarPresenter.applyNavigation(activity, !firstFormForTab);
        activity.invalidateOptionsMenu();
    }
}
