package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.List;

import io.reactivex.Single;

/**
 * Pages through a query: each nextPage reads the page after the last one read; a new query starts
 * again from the first page.
 */
public class DataSourceDataPager {

    private final DataSourceInteractor interactor;
    private SelectDataQuery query;
    private int nextPageNumber;
    /**
     * Volatile because the Single's callbacks may run on a different thread from the caller of
     * isLoading.
     */
    private volatile boolean loading;

    public DataSourceDataPager(DataSourceInteractor interactor) {
        this.interactor = interactor;
    }

    public void changeQuery(SelectDataQuery query) {
        this.query = query;
        // Page numbers start at 0.
        this.nextPageNumber = 0;
    }

    /** The next page; loading until it is read (false again before the rows reach the subscriber). */
    public Single<List<DatasourceItem>> nextPage() {
        // Deferred so that the query and page number are read at subscription, not when nextPage
        // is called. A Single taken before changeQuery reads the new query.
        return Single.defer(() -> {
            loading = true;
            query.setPageNumber(nextPageNumber);
            return interactor.select(query);
        }).doOnSuccess(items -> {
            // Only a successful read moves to the next page, so after an error or dispose the same
            // page is read again.
            nextPageNumber++;
            loading = false;
        }).doOnError(e -> loading = false)
                .doOnDispose(() -> loading = false);
    }

    public boolean isLoading() {
        return loading;
    }
}
