package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;

import java.util.ArrayList;
import java.util.List;

/**
 * A control that shows the rows of a data source, each in a cell built from its cell controls.
 */
public class AdvancedControl extends Control {

    /** 1 in getCheckboxPosition: the check box stands on the right of a cell. */
    public static final int CHECKBOX_RIGHT = 1;

    private int dataSourceId;
    /**
     * It starts empty, so a control without sort rules has none to apply.
     */
    private List<SortOption> clientSortOptions = new ArrayList<>();
    /**
     * It is created up front so the getter has options to give when the config names none.
     */
    private ServerSearchOptions serverSearchOptions = new ServerSearchOptions();
    private boolean showRefreshButton;
    private boolean showSimpleSearch;
    private boolean searchable;
    private boolean showAdvancedSearchButton;
    private boolean sortable;
    private boolean alwaysApplyServerSortOptions;
    private List<Control> cellControls = new ArrayList<>();
    private int cellViewWidth;
    private int cellViewHeight;
    /**
     * When the config omits it, it is 0, which puts the check box on the left.
     */
    private int checkboxPosition;

    public int getDataSourceId() {
        return dataSourceId;
    }

    /** The sort rules the user chose for the list. */
    public List<SortOption> getClientSortOptions() {
        return clientSortOptions;
    }

    /**
     * This replaces the list reference; anyone still holding the old list keeps the old rules.
     */
    public void setClientSortOptions(List<SortOption> clientSortOptions) {
        this.clientSortOptions = clientSortOptions;
    }

    public ServerSearchOptions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public boolean isSortable() {
        return sortable;
    }

    public boolean isAlwaysApplyServerSortOptions() {
        return alwaysApplyServerSortOptions;
    }

    public List<Control> getCellControls() {
        return cellControls;
    }

    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public int getCellViewHeight() {
        return cellViewHeight;
    }

    /** CHECKBOX_RIGHT, or 0 for the left. */
    public int getCheckboxPosition() {
        return checkboxPosition;
    }

    @Override
    protected void addChildControls(List<Control> children) {
        // Pages and the wrapped control come first, then the cell templates, so
        // getControlByControlId and collectControls reach controls inside a cell.
        super.addChildControls(children);
        children.addAll(cellControls);
    }
}
