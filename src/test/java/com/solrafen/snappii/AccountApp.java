package com.solrafen.snappii;

import android.location.Location;

import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;

import java.lang.reflect.Proxy;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * App 1001 of the server replacement loaded with the given config: users are kept as a module
 * keeps them, the device is at a fixed place, and Rx runs at once on the calling thread.
 */
public final class AccountApp {

    public final Config config;
    public final Location location = new Location("fused");
    public boolean trialOver;
    private UserLoginInfo user;

    public AccountApp(String configJson) {
        config = Config.fromJson(configJson);
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        SnappiiApplication.getInstance().setAppModule(proxy(SnappiiAppModule.class));
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    public void close() {
        SnappiiApplication.getInstance().setAppModule(null);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getConfig": return config;
                case "getAppId": return 1001L;
                case "getProcessorUrl": return DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
                case "getUserInfo": return user;
                case "storeUserInfo": user = (UserLoginInfo) args[0]; return null;
                case "clear": user = null; return null;
                case "getLocation": return location;
                case "isTrialAndExpired": return trialOver;
                default:
                    Class<?> returns = method.getReturnType();
                    return returns == boolean.class ? false : returns.isInterface() ? proxy(returns) : null;
            }
        });
    }
}
