package com.solrafen.snappii.application.live;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;

/**
 * Reads the app's info for the module's request from the server; blocking.
 */
public class LiveAppInfoLoader {

    private final LiveAppModule<AppVersionInfo> module;

    public LiveAppInfoLoader(LiveAppModule<AppVersionInfo> module) {
        this.module = module;
    }

    public AppVersionInfo load() throws Exception {
        AppLoadRequest request = module.getAppLoadRequest();
        return module.getRequestor().getAppInfo(request.getAppId(), request.getBranch());
    }
}
