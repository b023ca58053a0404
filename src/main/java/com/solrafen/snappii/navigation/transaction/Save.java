package com.solrafen.snappii.navigation.transaction;

import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;

/** Lets the shown form store its data first, then runs the pending change. */
public class Save extends Transition implements Executor {
    private final Runnable then;

    public Save(Runnable then) {
        this.then = then;
    }

    @Override
    public void execute() {
        // Runs the deferred stack change. Until it runs, FormManager's stack is left as it was.
        then.run();
    }
}
