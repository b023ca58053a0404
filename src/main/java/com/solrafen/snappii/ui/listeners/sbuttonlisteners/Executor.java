package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/** An action to run, e.g. the one a button stands for. */
public interface Executor {
    /**
     * SButtonActionFactory.getListener returns null instead of an Executor when a view has no
     * action.
     */
    void execute();
}
