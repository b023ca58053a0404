/*
 * Creates the presenter that wraps the root's first child in a DrawerLayout, whose start drawer is
 * a list of tab titles. Picking a title closes the drawer and reports that tab's control id to the
 * activity. The home button opens the drawer only while the current form is the first form of a
 * tab. Back closes an open drawer and reports the press as used.
 */
package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.controls.Control;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs in a side menu that the toolbar's home button opens (navigation types other than 0).
 */
public class SideNavigationFactory implements NavigationFactory {

    private final SnappiiAppModule appModule;

    public SideNavigationFactory(SnappiiAppModule appModule) {
        this.appModule = appModule;
    }

    @Override
    public NavigationPresenter createPresenter(RootViewHolderImpl rootViewHolder) {
        return new NavigationPresenter(appModule, rootViewHolder) {
            private DrawerLayout drawer;
            private ListView menu;
            // Starts true so the home button opens the menu before applyNavigation first runs.
            // After that it holds the last value applyNavigation received.
            private boolean firstFormForTab = true;

            @Override
            protected void showTabs(List<Control> tabs, int selected) {
                ViewGroup root = rootViewHolder.getRootView();
                drawer = new DrawerLayout(root.getContext());
                // The root's first child, the main content, becomes the drawer's content view. It
                // has to be removed from the root first because a view can have only one parent.
                ViewGroup parent = (ViewGroup) root.getChildAt(0);
                root.removeView(parent);
                drawer.addView(parent, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                menu = new ListView(root.getContext());
                menu.setBackgroundColor(Color.WHITE);
                List<String> titles = new ArrayList<>();
                for (Control tab : tabs) {
                    titles.add(tab.getTitle());
                }
                // The activated row layout together with single choice mode highlights the checked
                // tab, and getCurrentTabIndex reads that checked position back.
                menu.setAdapter(new ArrayAdapter<>(root.getContext(), android.R.layout.simple_list_item_activated_1, titles));
                menu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                menu.setItemChecked(selected, true);
                menu.setOnItemClickListener((list, view, position, id) -> {
                    drawer.closeDrawer(Gravity.START);
                    activity.onTabChanged(tabs.get(position).getControlId());
                });
                DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
                        root.getResources().getDisplayMetrics().widthPixels * 3 / 4, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.START;
                drawer.addView(menu, params);
                // Index 0 puts the drawer back where the moved child stood, ahead of the root's
                // other children.
                root.addView(drawer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public int getCurrentTabIndex() {
                return menu.getCheckedItemPosition();
            }

            @Override
            public boolean backButtonPressed() {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                    return true;
                }
                return false;
            }

            @Override
            public boolean optionsItemSelected(MenuItem item) {
                // Below a tab's first form this returns false, so the home press is left to other
                // handling.
                if (item.getItemId() == android.R.id.home && firstFormForTab) {
                    drawer.openDrawer(Gravity.START);
                    return true;
                }
                return false;
            }

            /** The home button opens the menu on a tab's first form, and goes up below it. */
            @Override
            public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean firstFormForTab) {
                this.firstFormForTab = firstFormForTab;
                // Unlike the base presenter, this passes true on every form, and firstFormForTab
                // decides whether the home press opens the menu.
                actionBarPresenter.applyNavigation(activity, true);
                activity.invalidateOptionsMenu();
            }
        };
    }
}
