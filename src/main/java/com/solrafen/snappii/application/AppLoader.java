package com.solrafen.snappii.application;

/**
 * Loads an app from the server into its module; blocking.
 */
public interface AppLoader {
    /**
     * Throws to stop loading, e.g. ChooseBranchException when a branch must be picked first.
     */
    SnappiiAppModule load() throws Exception;

    SnappiiAppModule getModule();
}
