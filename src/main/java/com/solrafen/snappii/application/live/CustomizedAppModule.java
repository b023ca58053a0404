package com.solrafen.snappii.application.live;

import android.content.Context;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;

/**
 * The module of a customizable app: a live app whose load failures clear the stored user.
 */
public class CustomizedAppModule extends LiveAppModule<AppVersionInfo> {

    /**
     * Adds nothing of its own; typing it to AppVersionInfo lets the live loaders take it.
     */
    public CustomizedAppModule(Context context, NewSnappiiRequestor requestor, AppLoadRequest loadRequest) {
        super(context, requestor, loadRequest);
    }
}
