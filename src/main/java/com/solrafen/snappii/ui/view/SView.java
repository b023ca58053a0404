package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.values.SValue;

/**
 * A view of one control of a form: it shows and edits the control's value.
 */
public interface SView<V extends SValue> {

    String getControlId();

    /**
     * The id ties the view to its control's value. Activity results are matched against it.
     */
    void setControlId(String controlId);

    V getValue();

    void setValue(V value);

    /** Told when the value changes. */
    void setSViewListener(SViewListener listener);

    boolean isViewEnabled();

    void setViewEnabled(boolean enabled);

    boolean isVisible();

    void setVisible(boolean visible);
}
