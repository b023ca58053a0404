/*
 * Holds the app-wide colours, font name, button colours and named input themes. Each colour getter
 * turns its Color into an ARGB int, and input themes are looked up by name, falling back to one
 * built from the application's resources.
 */
package com.solrafen.snappii.config.themes;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.themes.common.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The colours and fonts of the app, as the app definition gives them.
 */
public class AppTheme {

    private Color navBarColor;
    private Color backgroundColor;
    private Color foregroundColor;
    private Color listBackgroundColor;
    private Color listAltBackgroundColor;
    private Color listHeaderColor;
    private Color listTextColor;
    private String globalFont;
    private ButtonTheme buttonTheme = new ButtonTheme();
    private List<InputTheme> inputThemes = new ArrayList<>();

    /**
     * These colour getters call getValue on their field directly, so each colour must be set;
     * unlike ButtonTheme.getPressColor, none has a fallback.
     */
    public int getNavBarColor() {
        return navBarColor.getValue();
    }

    public int getBackgroundColor() {
        return backgroundColor.getValue();
    }

    public int getForegroundColor() {
        return foregroundColor.getValue();
    }

    public int getListBackgroundColor() {
        return listBackgroundColor.getValue();
    }

    public int getListAltBackgroundColor() {
        return listAltBackgroundColor.getValue();
    }

    public int getListHeaderColor() {
        return listHeaderColor.getValue();
    }

    public int getListTextColor() {
        return listTextColor.getValue();
    }

    public String getGlobalFont() {
        return globalFont;
    }

    public ButtonTheme getButtonTheme() {
        return buttonTheme;
    }

    /**
     * The input theme of this name; for a name the theme lacks, a new copy of the default input
     * theme ("defaultInputTheme").
     */
    public InputTheme getInputThemeByName(String name) {
        // Scans in list order, so with duplicate names the first wins; names compare
        // case-sensitively, and a null name matches none and falls through to the default. Every
        // stored theme needs a non-null name, since equals is called on it.
        for (InputTheme theme : inputThemes) {
            if (theme.getName().equals(name)) {
                return theme;
            }
        }
        return DefaultInputThemeFactoryKt.create(SnappiiApplication.getContext().getResources());
    }

    /** The colours of buttons. */
    public static class ButtonTheme {
        private Color pressColor;
        private Color backgroundColor;
        private Color textColor;

        /** -1 when no pressed colour is set. */
        public int getPressColor() {
            // -1 is also the int of #FFFFFFFF, opaque white, so a press colour set to that reads
            // the same as none.
            return pressColor != null ? pressColor.getValue() : -1;
        }

        public int getBackgroundColor() {
            return backgroundColor.getValue();
        }

        public int getTextColor() {
            return textColor.getValue();
        }
    }
}
