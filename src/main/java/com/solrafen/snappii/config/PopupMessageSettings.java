package com.solrafen.snappii.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages the app pops up to remind its users.
 */
public class PopupMessageSettings {

    /**
     * It starts empty, so a settings object without messages can still be iterated.
     */
    private List<PopupMessage> messages = new ArrayList<>();

    public List<PopupMessage> getMessages() {
        return messages;
    }

    /** One reminder. */
    public static class PopupMessage {
        private String title;
        private String message;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
