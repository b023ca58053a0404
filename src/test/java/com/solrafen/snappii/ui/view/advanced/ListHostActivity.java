package com.solrafen.snappii.ui.view.advanced;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.solrafen.snappii.HostActivity;

/** Hosts list and map views in tests as the main screen would. */
public class ListHostActivity extends HostActivity {

    private FrameLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new FrameLayout(this);
        setContentView(content);
    }

    public <V extends View> V show(V view) {
        content.addView(view, new FrameLayout.LayoutParams(480, 800));
        return view;
    }
}
