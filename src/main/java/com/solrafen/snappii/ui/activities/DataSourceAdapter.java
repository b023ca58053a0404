/*
 * Loads the rows of one SelectDataQuery on an IO thread and keeps them for access by position.
 * doQuery first clears the previous rows and any load under way, tells the listener it started,
 * and appends the results on the main thread. Because clear() disposes the pending load, only the
 * latest doQuery can deliver rows. The listener is optional, and every callback is null-checked.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs a data-source query in the background and keeps the rows it loaded.
 */
public class DataSourceAdapter {

    /** Told when a query starts, ends or fails. */
    public interface Listener {
        void onDataLoadingStarted(DataSourceAdapter adapter);

        void onDataLoaded(DataSourceAdapter adapter, List<DatasourceItem> items);

        void onDataLoadingError(Exception error);
    }

    private final SelectDataQuery query;
    private final List<DatasourceItem> items = new ArrayList<>();
    private Listener listener;
    private Disposable disposable;

    public DataSourceAdapter(SelectDataQuery query) {
        this.query = query;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SelectDataQuery getQuery() {
        return query;
    }

    /** Loads the query's rows; whether the cache may answer is taken at the call. */
    public void doQuery() {
        clear();
        // Read on the calling thread, so a change to the flag after doQuery returns does not
        // affect this load.
        final boolean allowCache = query.isAllowSelectFromCache();
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }
        // A query that clear() dropped ends quietly.
        disposable = DataSourceManager.quietly(() -> {
                    // The flag is swapped only around the select and restored in finally. For
                    // example, if it is true at the call and set to false before the worker runs,
                    // the select uses true and the query is left at false.
                    boolean later = query.isAllowSelectFromCache();
                    query.setAllowSelectFromCache(allowCache);
                    try {
                        return DataSourceManager.getInstance().selectSync(query).getItems();
                    } finally {
                        query.setAllowSelectFromCache(later);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    // Appends to items, which clear() emptied at the start.
                    items.addAll(loaded);
                    if (listener != null) {
                        listener.onDataLoaded(this, loaded);
                    }
                }, error -> {
                    if (listener != null) {
                        // A Throwable that is not an Exception is wrapped, because the listener
                        // takes only Exceptions.
                        listener.onDataLoadingError(error instanceof Exception ? (Exception) error : new Exception(error));
                    }
                });
    }

    /** Drops the rows and any query under way. */
    public void clear() {
        if (disposable != null) {
            // Cancels a pending load, so its rows are never added and the listener is not called
            // for it.
            disposable.dispose();
        }
        items.clear();
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        // Throws for any position not below getCurrentCount(), which is 0 while a load is under
        // way.
        return items.get(position);
    }
}
