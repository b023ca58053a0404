/*
 * Keeps a process-wide offline flag and a loading flag in one singleton. changeOfflineState flips
 * the offline flag and tells listeners. When the flag turns on, a background thread queries each
 * configured data source, and listeners hear of loading at its start and on the main thread at its
 * end. updateValue copies both flags into a form's offline-data values.
 */
package com.solrafen.snappii.ui.view;

import android.os.Handler;
import android.os.Looper;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SOfflineDataPreloadValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Offline data: turning it on loads every data source of the app into the local cache (in the
 * background, with progress reported); turning it off only drops the flag.
 */
public class DataPreloadManager {
    private static final DataPreloadManager INSTANCE = new DataPreloadManager();

    private final List<OfflineStateChangeListener> listeners = new ArrayList<>();
    /**
     * Carries the end of loading back to the main thread, so the final progress callbacks run
     * there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean offline;
    private volatile boolean loading;

    public static DataPreloadManager getInstance() {
        return INSTANCE;
    }

    /** Puts the current offline state into the form's offline-data values. */
    public static void updateValue(SFormValue formValue) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SOfflineDataPreloadValue) {
                SOfflineDataPreloadValue offlineValue = (SOfflineDataPreloadValue) value;
                offlineValue.setChecked(INSTANCE.offline);
                offlineValue.setLoadingInProgress(INSTANCE.loading);
                // Marks the value as holding a state even when offline is false.
                offlineValue.setEmpty(false);
            }
        }
    }

    public boolean isOffline() {
        return offline;
    }

    public void changeOfflineState() {
        // While a preload runs the toggle is ignored, so offline can't be turned off, nor a second
        // preload started, mid-load.
        if (loading) {
            return;
        }
        offline = !offline;
        notifyState();
        if (offline) {
            preload();
        }
    }

    public void registerStateChangedListener(OfflineStateChangeListener listener) {
        // Duplicates are skipped, so a listener hears each change once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterStateChangedListener(OfflineStateChangeListener listener) {
        listeners.remove(listener);
    }

    private void preload() {
        final Config config = SnappiiApplication.getConfig();
        // Without a config no load starts and loading stays false, though offline has already
        // turned on.
        if (config == null) {
            return;
        }
        loading = true;
        notifyProgress();
        new Thread(() -> {
            for (DataSource dataSource : config.getDataSources()) {
                try {
                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(dataSource.getId());
                    // With the cache not allowed, each query goes to the data source itself.
                    query.setAllowSelectFromCache(false);
                    DataSourceManager.getInstance().selectSync(query);
                } catch (Exception e) {
                    // A failing data source is logged and the remaining ones still load.
                    Timber.e(e);
                }
            }
            handler.post(() -> {
                loading = false;
                notifyProgress();
            });
        }).start();
    }

    private void notifyState() {
        // Iterates a copy so a listener may unregister itself inside its callback without a
        // ConcurrentModificationException.
        for (OfflineStateChangeListener listener : new ArrayList<>(listeners)) {
            listener.onOfflineStateChanged(offline);
        }
    }

    private void notifyProgress() {
        for (OfflineStateChangeListener listener : new ArrayList<>(listeners)) {
            listener.onProgressStateChanged(loading);
        }
    }

    public interface OfflineStateChangeListener {
        void onOfflineStateChanged(boolean isOfflineDataEnabled);

        void onProgressStateChanged(boolean inProgress);
    }
}
