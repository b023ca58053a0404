/*
 * Simple control views share one horizontal row: the title takes the free width, and the widget a
 * subclass adds through addWidget sits at its natural size after it. Values passed to setValue and
 * read from getValue are cloned under this view's control id. Subclasses draw values in showValue
 * and report user edits through userChanged. userChanged marks the value as not default and passes
 * a copy to the listener when the listener wants it.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Common part of the simple control views: a row with the control's title and the widget that
 * shows the value; the value is kept as a copy and changes go to the form's listener.
 */
public abstract class SBaseControlView<V extends SValue> extends LinearLayout implements SView<V> {
    protected V value;
    protected SViewListener listener;
    protected final TextView titleView;
    private String controlId;

    protected SBaseControlView(Context context, Control control) {
        super(context);
        setOrientation(HORIZONTAL);
        // Eight density-independent pixels, e.g. 16 px at density 2.0, with half that above and
        // below.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        controlId = control.getControlId();
        titleView = new TextView(context);
        titleView.setText(control.getTitle());
        // A blank title hides the title view, which would otherwise take the free width.
        titleView.setVisibility(StringUtils.isBlank(control.getTitle()) ? GONE : VISIBLE);
        if (SnappiiApplication.getAppTheme() != null) {
            titleView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        }
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /** Adds the widget after the title. */
    protected void addWidget(View widget) {
        addView(widget, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the value in the widget. */
    protected abstract void showValue(V value);

    @SuppressWarnings("unchecked")
    @Override
    public V getValue() {
        return value == null ? null : (V) value.clone(controlId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(V value) {
        // A null value clears the stored one but leaves the widget showing what it had.
        this.value = value == null ? null : (V) value.clone(controlId);
        if (this.value != null) {
            showValue(this.value);
        }
    }

    /** Stores a value the user made and tells the form. */
    protected void userChanged(V newValue) {
        // The new value is stored as given, not cloned; the listener still gets a copy through
        // getValue.
        newValue.setDefault(false);
        value = newValue;
        // Nothing is reported when no listener is set or its wantReceive returns false.
        if (listener != null && listener.wantReceive()) {
            listener.onValueChanged(getValue());
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        // Children are changed too, since disabling a LinearLayout does not disable its children.
        setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }
}
