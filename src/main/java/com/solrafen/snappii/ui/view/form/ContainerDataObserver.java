package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.values.SValue;

/** A child view that follows values and states of the other controls of its form. */
public interface ContainerDataObserver {
    void onValueChanged(SValue value);

    void onEnableChanged(String controlId, boolean enabled);

    void onVisibleChanged(String controlId, boolean visible);
}
