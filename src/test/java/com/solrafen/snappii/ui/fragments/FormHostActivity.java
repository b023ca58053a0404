package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.navigation.AppDispatcher;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/** Hosts form screens in tests as the main screen would: forms go into R.id.app_content. */
public class FormHostActivity extends RxPermissionDispatcherActivity implements SnappiiContext {

    private SnappiiResources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.app_content);
        setContentView(content);
        SnappiiApplication.getFormManager().registerDispatcher(new AppDispatcher(this));
    }

    @Override
    public SnappiiResources getSnappiiResources() {
        if (resources == null) {
            resources = new SnappiiResources(SnappiiApplication.getConfig().getCanvasSettings(), getResources());
        }
        return resources;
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
