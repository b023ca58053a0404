package com.solrafen.snappii;

import android.os.Bundle;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;

import snappii.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/** Base of the test activities that host views as the main screen would: the permission activity and SnappiiContext. */
public abstract class HostActivity extends RxPermissionDispatcherActivity implements SnappiiContext {

    private SnappiiResources snappiiResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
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
