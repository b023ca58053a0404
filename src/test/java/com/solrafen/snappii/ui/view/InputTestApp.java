package com.solrafen.snappii.ui.view;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.config.controls.Control;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;

import io.reactivex.Single;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The sample app (stubs/server-data/config/1001.json) loaded for input tests, with Rx run at once. */
public final class InputTestApp {

    public final Config config;
    public final Location location = new Location("fused");

    public InputTestApp() throws Exception {
        config = ConfigTest.readSample();
        location.setLatitude(40.7);
        location.setLongitude(-74.0);
        SnappiiApplication.getInstance().setAppModule(module(SnappiiAppModule.class));
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    public void close() {
        SnappiiApplication.getInstance().setAppModule(null);
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    @SuppressWarnings("unchecked")
    public <C extends Control> C control(String controlId) {
        return (C) config.getControlById(controlId);
    }

    public static InputHostActivity host() {
        return Robolectric.buildActivity(InputHostActivity.class).setup().get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Serves the config and the device location; other answers are empty. */
    @SuppressWarnings("unchecked")
    private <T> T module(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            return returns == Config.class ? config
                    : returns == Location.class ? location
                    : returns == Single.class ? Single.just(location)
                    : returns.isInterface() ? module(returns) : null;
        });
    }
}
