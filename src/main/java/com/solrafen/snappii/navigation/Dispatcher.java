package com.solrafen.snappii.navigation;

import com.solrafen.snappii.navigation.transaction.Transition;

/** Carries out the transitions the form manager asks for. */
public interface Dispatcher {
    /**
     * FormManager calls this after its stacks have changed, except for Save, whose execute() makes
     * the change.
     */
    void dispatch(Transition transition);
}
