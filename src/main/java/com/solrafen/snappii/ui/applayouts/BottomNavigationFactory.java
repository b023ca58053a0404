package com.solrafen.snappii.ui.applayouts;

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

            @Override
            protected void showTabs(List<Control> tabs, int selected) {
                bar = new BottomNavigationBar(rootViewHolder.getRootView().getContext());
                for (int i = 0; i < tabs.size(); i++) {
                    bar.addTab(bar.newTab().setTitle(tabs.get(i).getTitle()).setTag(tabs.get(i).getControlId()), i == selected);
                }
                bar.setOnTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(BottomNavigationBar.Tab tab) {
                        activity.onTabChanged((String) tab.getTag());
                    }

                    @Override
                    public void onTabUnselected(BottomNavigationBar.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(BottomNavigationBar.Tab tab) {
                        activity.onTabChanged((String) tab.getTag());
                    }
                });
                rootViewHolder.getNavigationContainer().addView(bar);
            }

            @Override
            public int getCurrentTabIndex() {
                return bar.getSelectedTabPosition();
            }
        };
    }
}
