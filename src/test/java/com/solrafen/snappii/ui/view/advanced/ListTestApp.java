package com.solrafen.snappii.ui.view.advanced;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The sample app (stubs/server-data/config/1001.json) with a settable user, Rx run at once. */
public final class ListTestApp {

    public final Config config;
    public UserLoginInfo user = UserLoginInfo.EMPTY_USER;

    public ListTestApp() throws Exception {
        config = ConfigTest.readSample();
        SnappiiApplication.getInstance().setAppModule(module(SnappiiAppModule.class));
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        DataSourceManager.getInstance().clearMemoryCache();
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

    /** Adds a row of field/value pairs to a local data source. */
    public static DatasourceItem add(int dataSourceId, String... fieldsAndValues) throws Exception {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return DataSourceManager.getInstance().add(dataSourceId, row);
    }

    @SuppressWarnings("unchecked")
    private <T> T module(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            return returns == Config.class ? config
                    : returns == UserLoginInfo.class ? user
                    : returns.isInterface() ? module(returns) : null;
        });
    }
}
