package com.solrafen.snappii.ui.view.advanced;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/** Hosts list and map views in tests as the main screen would. */
public class ListHostActivity extends RxPermissionDispatcherActivity implements SnappiiContext {

    private SnappiiResources snappiiResources;
    private FrameLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
    }

    public <V extends View> V show(V view) {
        content.addView(view, new FrameLayout.LayoutParams(480, 800));
        return view;
    }

    @Override
    public SnappiiResources getSnappiiResources() {
        if (snappiiResources == null) {
            snappiiResources = new SnappiiResources(SnappiiApplication.getConfig().getCanvasSettings(), getResources());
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
