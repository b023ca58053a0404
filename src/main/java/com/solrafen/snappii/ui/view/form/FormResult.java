package com.solrafen.snappii.ui.view.form;

import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;

/** The value a child form hands back, and where it goes in the form that opened it. */
public class FormResult implements Serializable {
    /**
     * Fixed so a serialized result still reads back after changes that keep the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    public NavigationAction resultNavigationAction;
    public SFormValue resultValue;
    public String tableId;
    /** Row to replace; -1 appends. */
    public Integer position;
    public String parentControlId;
}
