package com.solrafen.snappii.config;

import com.solrafen.snappii.config.themes.AppTheme;

/**
 * The app definition that the server sends, read with Gson.
 */
public class Config {

    private AppTheme appTheme;

    public AppTheme getAppTheme() {
        return appTheme;
    }
}
