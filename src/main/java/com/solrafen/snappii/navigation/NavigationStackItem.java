package com.solrafen.snappii.navigation;

import android.os.Bundle;

import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

/** One open form of a tab: its values, why it was opened and its view state when left. */
public class NavigationStackItem {
    public final SFormValue formValue;
    public final NavigationAction action;
    /**
     * May be null, since pushForm(SFormValue) passes none.
     */
    public final Bundle extras;
    /**
     * Fixed from the action when the item is created.
     */
    public final boolean isForResult;
    /**
     * Null until a state is set. It is the only field that changes after construction.
     */
    public FormView.State formState;

    public NavigationStackItem(SFormValue formValue, NavigationAction action, Bundle extras) {
        this.formValue = formValue;
        this.action = action;
        this.extras = extras;
        this.isForResult = action.isForResult();
    }

    public void setState(FormView.State formState) {
        this.formState = formState;
    }
}
