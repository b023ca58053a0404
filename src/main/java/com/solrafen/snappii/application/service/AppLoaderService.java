/*
 * Runs load requests one at a time on a single background thread, in the order they arrive. A
 * counter is bumped for each request and again on destroy. The result of each load is posted back
 * to the main thread, where it is acted on only if its number still equals the counter. As a
 * result, only the newest live load updates the application module or tells the splash screen
 * anything. The splash screen is held statically through a weak reference.
 */
package com.solrafen.snappii.application.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.AppLoader;
import com.solrafen.snappii.application.AppLoaderFactoryImpl;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.BaseSplashScreen;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Loads the app of a request off the main thread, sets the loaded module on the application and
 * reports the outcome to the splash screen that waits for it.
 */
public class AppLoaderService extends Service {

    /**
     * This reference is replaced only when startService is called with a BaseSplashScreen context;
     * any other context keeps the previous one. Because it is weak, a finished splash activity
     * reads back as null and is skipped.
     */
    private static WeakReference<BaseSplashScreen> splashScreen = new WeakReference<>(null);

    /**
     * With a single thread, a newer request waits until the older load finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This counter is read and written only on the main thread (onStartCommand, onDestroy and the
     * posted runnables), so it needs no locking.
     */
    private int loadCounter;

    public static void startService(Context context, AppLoadRequest request) {
        if (context instanceof BaseSplashScreen) {
            splashScreen = new WeakReference<>((BaseSplashScreen) context);
        }
        context.startService(request.putTo(new Intent(context, AppLoaderService.class)));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, AppLoaderService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !AppLoadRequest.hasResult(intent)) {
            return START_NOT_STICKY;
        }
        AppLoadRequest request = AppLoadRequest.extractResult(intent);
        // Only the latest request reports; an older one still loading is dropped.
        final int load = ++loadCounter;
        AppLoader loader = new AppLoaderFactoryImpl().create(getApplicationContext(), new NewSnappiiRequestor(), request);
        executor.execute(() -> {
            try {
                SnappiiAppModule module = loader.load();
                mainHandler.post(() -> {
                    // Request A gets load 1 and request B gets load 2. When A finishes, the
                    // counter is already 2, so A's module is dropped.
                    if (load == loadCounter) {
                        SnappiiApplication.getInstance().setAppModule(module);
                        BaseSplashScreen splash = splashScreen.get();
                        if (splash != null) {
                            splash.appLoaded(module);
                        }
                    }
                });
            } catch (Exception e) {
                Timber.e(e);
                mainHandler.post(() -> {
                    BaseSplashScreen splash = splashScreen.get();
                    if (load == loadCounter && splash != null) {
                        splash.appLoadError(loader.getModule(), request, e);
                    }
                });
            }
        });
        // If the process is killed, the system does not restart the service to redeliver this
        // request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any result already posted or still loading now carries a stale number, so nothing is
        // reported after destroy.
        loadCounter++;
        // This interrupts the running load and discards any queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }
}
