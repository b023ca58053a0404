package com.solrafen.snappii.application;

import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;

/**
 * The loaded app: its definition and the providers that serve it.
 */
public interface SnappiiAppModule {
    Config getConfig();

    /** The app's id at the API processor (its appDbId). */
    long getAppId();

    ProcessorUrlProvider getProcessorUrlProvider();

    UserCredentialsProvider getUserCredentialsProvider();

    LocationProvider getLocationProvider();

    FontsProvider getFontsProvider();
}
