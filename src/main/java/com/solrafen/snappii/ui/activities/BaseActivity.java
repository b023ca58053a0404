package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.snappii.construction_photos_app.R;

/**
 * A screen with a toolbar (the support action bar, with Up) above its content. Subclasses build
 * their content in handleCreate with inflateContent; Back and Up both go to onBack, which closes
 * the screen. Needs a theme without an action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewGroup content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the toolbar and base_content ids used below.
        setContentView(R.layout.base_activity);
        toolbar = findViewById(R.id.toolbar);
        content = findViewById(R.id.base_content);
        // AppCompat throws here if the theme already supplies an action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs last, so subclasses can already use the toolbar, the action bar and inflateContent.
        handleCreate(getIntent(), savedInstanceState);
    }

    public abstract void handleCreate(Intent intent, Bundle savedInstanceState);

    /** Puts the layout into the content area under the toolbar. */
    protected void inflateContent(int layoutRes) {
        // The layout is attached to the content area, not the whole screen.
        getLayoutInflater().inflate(layoutRes, content, true);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /** Back or Up: closes the screen. */
    protected void onBack() {
        // Overriding this changes both Back and Up.
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
