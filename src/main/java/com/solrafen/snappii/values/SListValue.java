package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The chosen items of a choice list, as labels.
 */
public class SListValue extends SValue {

    private LinkedHashSet<String> data = new LinkedHashSet<>();
    private LinkedHashSet<String> initialData;
    private LinkedHashSet<DatasourceItem> dataSourceItems = new LinkedHashSet<>();

    public SListValue(String controlId) {
        super(controlId);
    }

    /** A value that starts with the given labels, which stay its initial data. */
    public SListValue(String controlId, Set<String> initialData) {
        super(controlId);
        this.initialData = new LinkedHashSet<>(initialData);
        this.data = new LinkedHashSet<>(initialData);
        setEmpty(initialData.isEmpty());
    }

    @Override
    public SListValue clone(String controlId) {
        return (SListValue) super.clone(controlId);
    }

    /** The chosen labels; a set of this value's own that callers may change. */
    public Set<String> getData() {
        return data;
    }

    /** Keeps a copy of the given labels. */
    public void setData(Set<String> data) {
        this.data = new LinkedHashSet<>(data);
    }

    /** The labels the value was made with, before any choice was made. */
    public Set<String> getInitialData() {
        return initialData;
    }

    /** The data-source rows chosen, for a list whose choices come from a data source. */
    public Set<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    /** Keeps a copy of the given rows. */
    public void setDataSourceItems(Set<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = new LinkedHashSet<>(dataSourceItems);
    }
}
