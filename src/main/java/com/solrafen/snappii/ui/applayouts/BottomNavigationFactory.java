/*
 * Creates the presenter that builds a BottomNavigationBar with one tab per configured control,
 * tagged with the control id, and passes tab taps to the activity's onTabChanged. When the current
 * tab changes elsewhere, applyNavigation selects the matching tab while the syncing flag is set.
 * The flag keeps that selection from being reported back as a new tab change.
 */
package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.applayouts.BottomNavigationBar.BottomNavigationBar;

import java.util.List;

/**
 * Tabs in a bar at the bottom (navigation type 0).
 */
public class BottomNavigationFactory implements NavigationFactory {

    private final SnappiiAppModule appModule;

    public BottomNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder) {
        return new NavigationPresenter(appModule, rootViewHolder) {
            private BottomNavigationBar bar;
            // True only while applyNavigation selects a tab itself. It stops onTabSelected from
            // calling onTabChanged for a tab that is already current.
            private boolean syncing;

            @Override
            protected void showTabs(List<Control> tabs, int selected) {
                bar = new BottomNavigationBar(rootViewHolder.getRootView().getContext());
                for (int i = 0; i < tabs.size(); i++) {
                    // The tag holds the control id that onTabChanged receives and that
                    // applyNavigation matches against the current tab.
                    bar.addTab(bar.newTab().setTitle(tabs.get(i).getTitle()).setTag(tabs.get(i).getControlId()), i == selected);
                }
                bar.setOnTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(BottomNavigationBar.Tab tab) {
                        if (!syncing) {
                            activity.onTabChanged((String) tab.getTag());
                        }
                    }

                    @Override
                    public void onTabUnselected(BottomNavigationBar.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(BottomNavigationBar.Tab tab) {
                        // Reselecting reports the tab again, without the syncing check.
                        activity.onTabChanged((String) tab.getTag());
                    }
                });
                rootViewHolder.getNavigationContainer().addView(bar);
            }

            /** A tab that code or a link changed to is highlighted too. */
            @Override
            public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean firstFormForTab) {
                // bar is only set in showTabs, so this needs setup to have run first.
                String currentTab = SnappiiApplication.getFormManager().getCurrentTab();
                for (int i = 0; i < bar.getTabCount(); i++) {
                    // The tab that is already selected is skipped, so a tab that already matches
                    // triggers no selection.
                    if (i != bar.getSelectedTabPosition() && bar.getTabAt(i).getTag().equals(currentTab)) {
                        syncing = true;
                        bar.getTabAt(i).select();
                        syncing = false;
                    }
                }
                super.applyNavigation(activity, actionBarPresenter, firstFormForTab);
            }

            @Override
            public int getCurrentTabIndex() {
                return bar.getSelectedTabPosition();
            }
        };
    }
}
