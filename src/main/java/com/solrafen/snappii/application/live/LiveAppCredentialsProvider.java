/*
 * Stores the user as Gson JSON under one key in the "live_app_credentials" private preferences
 * file. getUserInfo parses that JSON back into an object, storeUserInfo overwrites it, and clear
 * removes it.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Keeps the logged-in user of the live app in the app's private preferences.
 */
public class LiveAppCredentialsProvider implements UserCredentialsProvider {

    private static final String KEY_USER = "user";

    private final Gson gson = new Gson();

    /**
     * The preferences are looked up on each call through the application context, so no instance
     * state is kept.
     */
    private SharedPreferences prefs() {
        return SnappiiApplication.getContext().getSharedPreferences("live_app_credentials", Context.MODE_PRIVATE);
    }

    @Override
    public UserLoginInfo getUserInfo() {
        String json = prefs().getString(KEY_USER, null);
        // Returns null when nothing is stored, including after clear.
        return json != null ? gson.fromJson(json, UserLoginInfo.class) : null;
    }

    @Override
    public void storeUserInfo(UserLoginInfo userInfo) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getUserInfo already sees the new user.
        prefs().edit().putString(KEY_USER, gson.toJson(userInfo)).apply();
    }

    @Override
    public void clear() {
        prefs().edit().remove(KEY_USER).apply();
    }
}
