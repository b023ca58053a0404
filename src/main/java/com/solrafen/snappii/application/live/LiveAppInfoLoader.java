package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;

/**
 * Reads the app's info for the module's request from the server; blocking. The stored login goes
 * along, so a user the owner disabled does not load the app.
 */
public class LiveAppInfoLoader {

    private final LiveAppModule<AppVersionInfo> module;

    public LiveAppInfoLoader(LiveAppModule<AppVersionInfo> module) {
        this.module = module;
    }

    public AppVersionInfo load() throws Exception {
        AppLoadRequest request = module.getAppLoadRequest();
        // The first call makes the module's credentials provider.
        UserLoginInfo user = module.getUserCredentialsProvider().getUserInfo();
        // Sends a null user id when no user is stored.
        return module.getRequestor().getAppInfo(request.getAppId(), request.getBranch(), user != null ? user.getID() : null);
    }
}
