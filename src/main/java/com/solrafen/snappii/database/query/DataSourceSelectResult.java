/*
 * Wraps one page of rows that DataSourceManager.selectSync returns and keeps in its memory cache.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

/**
 * The rows one data-source query returned.
 */
public class DataSourceSelectResult {

    /**
     * Cached results share this list with every caller.
     */
    private final List<DatasourceItem> items;

    public DataSourceSelectResult(List<DatasourceItem> items) {
        this.items = items;
    }

    public List<DatasourceItem> getItems() {
        return items;
    }
}
