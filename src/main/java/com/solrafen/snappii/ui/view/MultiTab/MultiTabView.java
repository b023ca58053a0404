package com.solrafen.snappii.ui.view.MultiTab;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.SBaseControlView;
import com.solrafen.snappii.values.SContainerValue;

import java.util.HashMap;
import java.util.Map;

/** A container shown as a row of tabs, one per page; formulas may hide tabs. */
public class MultiTabView extends SBaseControlView<SContainerValue> {
    private final Map<String, View> tabs = new HashMap<>();

    public MultiTabView(Context context, Control control) {
        super(context, control);
        LinearLayout strip = new LinearLayout(context);
        for (SnappiiPage page : control.getPages()) {
            TextView tab = new TextView(context);
            tab.setText(page.getTitle());
            tab.setPadding(16, 8, 16, 8);
            strip.addView(tab);
            tabs.put(page.getPageId(), tab);
        }
        addWidget(strip);
    }

    public void visibilityOfTabChanged(String listId, boolean visible) {
        View tab = tabs.get(listId);
        if (tab != null) {
            tab.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    protected void showValue(SContainerValue value) {
        for (SContainerValue.Page page : value.getPages()) {
            visibilityOfTabChanged(page.getId(), page.isVisible());
        }
    }
}
