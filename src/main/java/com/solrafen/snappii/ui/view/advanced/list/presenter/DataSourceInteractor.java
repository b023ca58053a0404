package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.List;

import io.reactivex.Single;

/**
 * Runs data-source queries (DataSourceManager) for a pager.
 */
public class DataSourceInteractor {

    /** The rows of the query's page, read when subscribed. */
    public Single<List<DatasourceItem>> select(SelectDataQuery query) {
        // fromCallable runs the blocking selectSync on whatever scheduler the subscriber picks.
        // Every subscription runs the query again.
        return Single.fromCallable(() -> DataSourceManager.getInstance().selectSync(query).getItems());
    }
}
