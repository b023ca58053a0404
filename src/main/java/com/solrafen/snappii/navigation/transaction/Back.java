package com.solrafen.snappii.navigation.transaction;

import com.solrafen.snappii.navigation.NavigationStackItem;

/** Leaves {@code from} for {@code to}; with saveFormResultToBundle the left form's value goes back as a result. */
public class Back extends Transition {
    public final NavigationStackItem from;
    public final NavigationStackItem to;
    /**
     * popForm passes the caller's choice, while backToRootForm always passes false.
     */
    public final boolean saveFormResultToBundle;

    public Back(NavigationStackItem from, NavigationStackItem to, boolean saveFormResultToBundle) {
        this.from = from;
        this.to = to;
        this.saveFormResultToBundle = saveFormResultToBundle;
    }
}
