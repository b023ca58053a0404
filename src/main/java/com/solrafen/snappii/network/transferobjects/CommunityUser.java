package com.solrafen.snappii.network.transferobjects;

/**
 * The author of a community question or response.
 */
public class CommunityUser {
    /**
     * The only detail of the author this class keeps.
     */
    private String name;

    public String getName() {
        return name;
    }
}
