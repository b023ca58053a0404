package com.solrafen.snappii.application.live;

/**
 * The server has both a published and a saved version of the app; the user chooses which to load.
 */
public class ChooseBranchException extends Exception {

    public ChooseBranchException() {
        // LiveAppLoader throws this only while the request has no chosen branch.
        super("Choose version you want to load");
    }
}
