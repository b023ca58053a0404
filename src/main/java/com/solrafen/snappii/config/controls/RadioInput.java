package com.solrafen.snappii.config.controls;

/**
 * One radio button; the buttons of a group exclude each other.
 */
public class RadioInput extends FormInput {

    /**
     * Buttons with equal ids form one group.
     */
    private String groupId;

    public String getGroupId() {
        return groupId;
    }
}
