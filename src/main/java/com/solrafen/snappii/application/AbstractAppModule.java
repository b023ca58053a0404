/*
 * Holds the state every app module shares: the application context, requestor and load request
 * given at construction, plus the definition and info that the loader sets later. Preferences,
 * location strategy and credentials providers are created lazily on first request under the
 * instance lock, and each is then reused. The location strategy is built from the same AppPrefs
 * that getAppPrefsProvider returns, and subclasses supply the credentials provider. updateAppInfo
 * refreshes the info from the server and keeps the old value on failure.
 */
package com.solrafen.snappii.application;

import android.content.Context;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.location.LocationProvider;
import com.solrafen.snappii.application.location.LocationStrategy;
import com.solrafen.snappii.application.location.SavedCurrentLocationStrategy;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.preferences.AppPrefs;
import com.solrafen.snappii.ui.view.LayoutBuilder;

import timber.log.Timber;

/**
 * The parts of an app module that every kind of app shares: the definition and info the loader
 * sets, and the providers built from them.
 */
public abstract class AbstractAppModule<T extends AppInfo> implements SnappiiAppModule {

    /**
     * Only the application context is kept, so the module never holds on to an activity.
     */
    private final Context applicationContext;
    private final NewSnappiiRequestor requestor;
    private final AppLoadRequest appLoadRequest;
    private final FontsProvider fontsProvider = new FontsProvider();
    private final LayoutBuilder layoutBuilder = new LayoutBuilder();
    /**
     * config and appInfo stay null until the loader calls setConfig and setAppInfo.
     */
    private Config config;
    private T appInfo;
    private AppPrefs appPrefs;
    private LocationStrategy locationStrategy;
    private UserCredentialsProvider credentialsProvider;

    protected AbstractAppModule(Context context, NewSnappiiRequestor requestor, AppLoadRequest appLoadRequest) {
        this.applicationContext = context.getApplicationContext();
        this.requestor = requestor;
        this.appLoadRequest = appLoadRequest;
    }

    /**
     * Called at most once, by getUserCredentialsProvider.
     */
    protected abstract UserCredentialsProvider createCredentialsProvider();

    public Context getApplicationContext() {
        return applicationContext;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public T getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(T appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public AppLoadRequest getAppLoadRequest() {
        return appLoadRequest;
    }

    @Override
    public synchronized AppPrefsProvider getAppPrefsProvider() {
        if (appPrefs == null) {
            appPrefs = new AppPrefs(applicationContext);
        }
        // A new lambda is returned each time, but all of them return the same AppPrefs instance.
        return () -> appPrefs;
    }

    @Override
    public synchronized LocationProvider getLocationProvider() {
        if (locationStrategy == null) {
            // Calls getAppPrefsProvider while holding the same lock; this is allowed because Java
            // monitors are reentrant.
            locationStrategy = new SavedCurrentLocationStrategy(applicationContext, getAppPrefsProvider().getAppPrefs());
        }
        return () -> locationStrategy;
    }

    @Override
    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    @Override
    public LayoutBuilder getLayoutBuilder() {
        return layoutBuilder;
    }

    @Override
    public synchronized UserCredentialsProvider getUserCredentialsProvider() {
        if (credentialsProvider == null) {
            credentialsProvider = createCredentialsProvider();
        }
        return credentialsProvider;
    }

    @Override
    public boolean isPreviewProductionModule() {
        // True only when the build's isPreviewApp flag is set and the request targets branch 2,
        // the published one.
        return applicationContext.getResources().getBoolean(R.bool.isPreviewApp) && appLoadRequest.getBranch() == 2;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateAppInfo() {
        try {
            // No user id is sent here; the cast is unchecked, so a requestor result of another
            // AppInfo type would surface only when it is read as T.
            appInfo = (T) requestor.getAppInfo(getAppId(), appLoadRequest.getBranch(), null);
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
