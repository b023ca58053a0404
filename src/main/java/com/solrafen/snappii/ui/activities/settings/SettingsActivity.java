/*
 * Creates a frame container in code and, on a fresh start, moves forward to the config's default
 * login form inside it through SettingsDispatcher.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.navigation.NavigationStackItem;
import com.solrafen.snappii.navigation.SettingsDispatcher;
import com.solrafen.snappii.navigation.transaction.Forward;
import com.solrafen.snappii.values.SFormValue;

/**
 * The settings screen: shows the app's login form in its container.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // SettingsDispatcher is given this id to find the container that the form goes into.
        container.setId(R.id.settings_container);
        setContentView(container);
        setTitle(R.string.settings);
        Config config = SnappiiApplication.getConfig();
        // Skipped when the activity is recreated with saved state, and when there is no config or
        // no default login form. In each of those cases this code leaves the container empty.
        if (savedInstanceState == null && config != null && config.getDefaultLoginFormId() != null) {
            new SettingsDispatcher(this, R.id.settings_container).dispatch(new Forward(null,
                    new NavigationStackItem(new SFormValue(config.getDefaultLoginFormId()), NavigationAction.DEFAULT, null)));
        }
    }
}
