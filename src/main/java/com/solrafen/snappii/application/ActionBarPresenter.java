/*
 * Declares how a module's presenter styles the toolbar, sets the title and up arrow, builds the
 * options menu from the module, config and form manager, and handles item clicks. Every call
 * receives the activity it acts on, so one presenter can serve several activities.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.navigation.FormManager;

/**
 * Styles the toolbar and drives the shared options menu.
 */
public interface ActionBarPresenter {
    int getMenu();

    void applyNavigation(Activity activity, boolean portraitOrientation);

    void applyStyle(Activity activity, AppTheme appTheme);

    void setTitle(Activity activity, String title);

    void setDisplayHomeAsUpEnabled(Activity activity, boolean enabled);

    void configureMenu(Activity activity, Menu menu, SnappiiAppModule module, Config config,
                       FormManager formManager, int position);

    boolean processMenuItemClick(Activity activity, MenuItem item);
}
