package com.solrafen.snappii.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/** Hosts input views in tests as the main screen would: the permission activity and SnappiiContext. */
public class InputHostActivity extends RxPermissionDispatcherActivity implements SnappiiContext {

    private SnappiiResources snappiiResources;
    private FrameLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        // Takes the focus a field gives up, as the rest of a screen would.
        content.setFocusableInTouchMode(true);
        setContentView(content);
    }

    /** Puts the view on the screen. */
    public <V extends View> V show(V view) {
        content.addView(view);
        return view;
    }

    @Override
    public SnappiiResources getSnappiiResources() {
        if (snappiiResources == null) {
            Config config = SnappiiApplication.getConfig();
            snappiiResources = new SnappiiResources(config != null ? config.getCanvasSettings() : null, getResources());
        }
        return snappiiResources;
    }

    @Override
    public boolean isOrientationChanged() {
        return getSnappiiResources().isOrientationChanged();
    }

    @Override
    public float getFontSize(float fontSize) {
        return getSnappiiResources().getFontSize(fontSize);
    }

    @Override
    public SnappiiFrame getSnappiiFrame(SnappiiFrame frame) {
        return getSnappiiResources().getSnappiiFrame(frame);
    }
}
