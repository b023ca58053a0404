/*
 * Binds the live variant of the app module, where each hook returns a fixed live implementation or
 * constant. In this variant trials never expire, a login change always asks for a reload, and the
 * version name is a literal. The processor URL provider is created once in the constructor and
 * shared, while the action bar presenter, exit behaviour, notification support and restarter are
 * new objects on every call. The app id is read lazily from the appDbId integer resource the first
 * time it is asked for.
 */
package com.solrafen.snappii.application.live;

import android.content.Context;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.application.AbstractAppModule;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.AppInfo;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppRestarter;
import com.solrafen.snappii.application.DefaultActionBarPresenter;
import com.solrafen.snappii.application.ExitAppBehaviour;
import com.solrafen.snappii.application.NotificationSupport;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;

public class LiveAppModule<T extends AppInfo> extends AbstractAppModule<T> {

    /**
     * appIdLocker guards the first load of appId, which stays null until getAppId runs.
     */
    private final Object appIdLocker = new Object();
    private Long appId;
    private final ProcessorUrlProvider processorUrlProvider;

    public LiveAppModule(Context applicationContext, NewSnappiiRequestor requestor, AppLoadRequest loadRequest) {
        super(applicationContext, requestor, loadRequest);
        // Built right after the superclass constructor, so getProcessorUrlProvider hands out this
        // same instance for the module's lifetime.
        processorUrlProvider = createProcessorUrlProvider();
    }

    @Override
    protected UserCredentialsProvider createCredentialsProvider() {
        return new LiveAppCredentialsProvider();
    }

    private ProcessorUrlProvider createProcessorUrlProvider() {
        return new LiveProcessorUrlProvider();
    }

    @Override
    public long getAppId() {
        // The outer check skips locking once appId is set; the inner check keeps two threads that
        // both saw null from both reading the resource.
        if (appId == null) {
            synchronized (appIdLocker) {
                if (appId == null) {
                    // The resource int is widened to long, for example 42 becomes 42L.
                    appId = (long) getApplicationContext().getResources().getInteger(R.integer.appDbId);
                }
            }
        }
        return appId;
    }

    @Override
    public boolean isTrialAndExpired() {
        return false;
    }

    /**
     * Fixed literal, not read from the installed package information.
     */
    public String getVersionName() {
        return "1.8";
    }

    @Override
    public ActionBarPresenter getActionBarPresenter() {
        return new DefaultActionBarPresenter();
    }

    @Override
    public ExitAppBehaviour getExitBehaviour() {
        return new LiveExitBehaviour();
    }

    @Override
    public boolean shouldReloadAfterLoginChange(UserLoginInfo loginInfo) {
        return true;
    }

    @Override
    public ProcessorUrlProvider getProcessorUrlProvider() {
        return processorUrlProvider;
    }

    @Override
    public NotificationSupport getNotificationSupport() {
        return new LiveNotificationSupport();
    }

    @Override
    public AppRestarter getAppRestarter() {
        return new LiveAppRestarter();
    }


}
