package com.solrafen.snappii.ui.fragments;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.HostActivity;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.navigation.AppDispatcher;

/** Hosts form screens in tests as the main screen would: forms go into R.id.app_content. */
public class FormHostActivity extends HostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.app_content);
        setContentView(content);
        SnappiiApplication.getFormManager().registerDispatcher(new AppDispatcher(this));
    }
}
