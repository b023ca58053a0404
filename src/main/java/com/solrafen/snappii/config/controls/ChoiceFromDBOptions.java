package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a choice list takes its choices from a data source: the field shown, their order, the
 * filter, and the parent list whose choice narrows them.
 */
public class ChoiceFromDBOptions {

    /**
     * This is an int, so it reads 0 when the config omits it.
     */
    private int dataSourceId;
    private String fieldId;
    private String parentMultipleInputId;
    /**
     * Sort options and search options are created empty up front, so a choice list without them
     * needs no null check.
     */
    private List<SortOption> sortOptions = new ArrayList<>();
    private ServerSearchOptions serverSearchOptions = new ServerSearchOptions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public ServerSearchOptions getServerSearchOptions() {
        return serverSearchOptions;
    }
}
