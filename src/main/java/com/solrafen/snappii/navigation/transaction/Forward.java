package com.solrafen.snappii.navigation.transaction;

import com.solrafen.snappii.navigation.NavigationStackItem;

/** Opens {@code to} over {@code from} (null when nothing was shown). */
public class Forward extends Transition {
    public final NavigationStackItem from;
    /**
     * Never null. It may be the same item as from when an open tab is shown again.
     */
    public final NavigationStackItem to;

    public Forward(NavigationStackItem from, NavigationStackItem to) {
        this.from = from;
        this.to = to;
    }
}
