package com.solrafen.snappii.ui.view;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.solrafen.snappii.HostActivity;

/** Hosts input views in tests as the main screen would: the permission activity and SnappiiContext. */
public class InputHostActivity extends HostActivity {

    private FrameLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
}
