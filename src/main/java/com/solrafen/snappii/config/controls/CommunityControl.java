/*
 * Holds a community control's settings: whether adding discussions is turned off, and the title
 * and message that explain the community.
 */
package com.solrafen.snappii.config.controls;

/**
 * Questions and answers of the app's users.
 */
public class CommunityControl extends Control {

    private boolean disableAddDiscussions;
    private String explainCommunityMessage;
    private String explainCommunityTitle;

    /**
     * False unless the config sets it.
     */
    public boolean getDisableAddDiscussions() {
        return disableAddDiscussions;
    }

    public String getExplainCommunityMessage() {
        return explainCommunityMessage;
    }

    public String getExplainCommunityTitle() {
        return explainCommunityTitle;
    }
}
