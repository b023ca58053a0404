/*
 * Chooses the app loader from the boolean customizableApp resource. A true value builds a
 * customized module with a custom-info loader; otherwise it builds a live module with a live-info
 * loader. In both branches the loader and its info loader are given the same module instance.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.live.CustomAppInfoLoader;
import com.solrafen.snappii.application.live.CustomizableAppLoader;
import com.solrafen.snappii.application.live.CustomizedAppModule;
import com.solrafen.snappii.application.live.LiveAppInfoLoader;
import com.solrafen.snappii.application.live.LiveAppLoader;
import com.solrafen.snappii.application.live.LiveAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public class AppLoaderFactoryImpl {

    /**
     * Builds a new module and loader on every call; nothing is cached.
     */
    public AppLoader create(Context context, NewSnappiiRequestor requestor, AppLoadRequest appLoadRequest) {
        if (context.getResources().getBoolean(R.bool.customizableApp)) {
            CustomizedAppModule module = new CustomizedAppModule(context, requestor, appLoadRequest);
            return new CustomizableAppLoader(module, new CustomAppInfoLoader(module));
        }
        LiveAppModule module = new LiveAppModule(context, requestor, appLoadRequest);
        return new LiveAppLoader(module, new LiveAppInfoLoader(module));
    }
}
