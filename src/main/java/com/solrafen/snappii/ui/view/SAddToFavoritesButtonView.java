/*
 * A single button takes the whole row, since its title is hidden, and toggles whether the current
 * data-source item is a favourite. Favourites are a string set in the private "favorites" shared
 * preferences, where each entry joins the item's data source id and primary key with a colon. The
 * label is re-read from that set after each change. The button stays disabled until an item is
 * given and the view is enabled, and the form value is ignored.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.values.SValue;

import java.util.HashSet;
import java.util.Set;

/**
 * A button that adds the data-source item it is given to the user's favourites, or takes it out;
 * favourites are kept on the device by data source and primary key.
 */
public class SAddToFavoritesButtonView extends SBaseControlView<SValue> {
    private static final String PREFS = "favorites";
    private static final String KEY = "items";
    private final Button button;
    private DatasourceItem item;

    public SAddToFavoritesButtonView(Context context, Control control) {
        super(context, control);
        titleView.setVisibility(GONE);
        button = new Button(context);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        button.setOnClickListener(v -> toggle());
        button.setEnabled(false);
    }

    public void setDatasourceItem(DatasourceItem item) {
        this.item = item;
        // Enabling needs both an item and an enabled view; setEnabled below keeps the same rule.
        button.setEnabled(item != null && isEnabled());
        showState();
    }

    private void toggle() {
        if (item == null) {
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be changed in place.
        Set<String> keys = new HashSet<>(prefs.getStringSet(KEY, new HashSet<>()));
        // remove returns false when the key was absent, and the key is then added: one tap adds
        // it, the next removes it.
        if (!keys.remove(key())) {
            keys.add(key());
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new set, so showState reads it at once.
        prefs.edit().putStringSet(KEY, keys).apply();
        showState();
    }

    private void showState() {
        boolean favorite = item != null && getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY, new HashSet<>()).contains(key());
        button.setText(favorite ? R.string.removeFromFavorites : R.string.addToFavorites);
    }

    private String key() {
        // Example: data source "jobs" and primary key 42 give "jobs:42".
        return item.getDataSourceId() + ":" + item.getPrimaryKey();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled && item != null);
    }

    @Override
    protected void showValue(SValue value) {
    }
}
