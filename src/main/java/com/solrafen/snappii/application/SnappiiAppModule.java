package com.solrafen.snappii.application;

import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.view.LayoutBuilder;

/**
 * The loaded app: its definition and the providers that serve it.
 */
public interface SnappiiAppModule {
    /**
     * In AbstractAppModule this is null until the loader sets it.
     */
    Config getConfig();

    long getAppId();

    AppLoadRequest getAppLoadRequest();

    ActionBarPresenter getActionBarPresenter();

    AppPrefsProvider getAppPrefsProvider();

    AppRestarter getAppRestarter();

    ExitAppBehaviour getExitBehaviour();

    FontsProvider getFontsProvider();

    LayoutBuilder getLayoutBuilder();

    LocationProvider getLocationProvider();

    NotificationSupport getNotificationSupport();

    ProcessorUrlProvider getProcessorUrlProvider();

    UserCredentialsProvider getUserCredentialsProvider();

    /** A preview app that shows the published version. */
    boolean isPreviewProductionModule();

    boolean isTrialAndExpired();

    /**
     * Returns whether a change to this login needs the app loaded again.
     */
    boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo);

    /** Blocking: reads the app's info from the server again; a failure keeps the old info. */
    void updateAppInfo();
}
