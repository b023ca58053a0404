/*
 * Loads pages of PAGE_SIZE rows with a SelectDataQuery on an IO thread and applies them on the
 * main thread. The rows go into one item list that also backs the CheckableDataProvider methods.
 * Page 0 (refresh or search) replaces the list and clears the checks, while later pages append.
 * Starting a load cancels any load still running, and destroy cancels the last one.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the rows of an advanced list page by page from the data-source layer and keeps which are
 * checked.
 */
public class AdvancedListPresenter implements CheckableDataProvider<DatasourceItem> {

    /**
     * A page with fewer rows than this marks the end of the data.
     */
    public static final int PAGE_SIZE = 20;

    /** The view the presenter reports to. */
    public interface ListView {
        void showLoading();

        void showPageLoading();

        void onDataLoaded();

        void onDataLoadingError(Throwable error);
    }

    protected final AdvancedControl control;
    protected final ListView view;
    private final DatasourceItem parentItem;
    private final List<DatasourceItem> items = new ArrayList<>();
    /**
     * Holds row objects rather than positions, so lookups depend on DatasourceItem's equals and
     * hashCode.
     */
    private final Set<DatasourceItem> checkedItems = new HashSet<>();
    private String searchText;
    /**
     * The number of the last page that loaded successfully.
     */
    private int page;
    private boolean loading;
    /**
     * True only when the last page was full: 20 rows give true and 7 give false. If the final page
     * has exactly 20 rows, one more request returns nothing and sets it to false.
     */
    private boolean hasMore;
    private Disposable disposable;

    public AdvancedListPresenter(AdvancedControl control, DatasourceItem parentItem, ListView view) {
        this.control = control;
        this.parentItem = parentItem;
        this.view = view;
    }

    /** Loads the first page again, past the cache. */
    public void refresh() {
        load(0, false);
    }

    /** Loads the next page when the last one was full. */
    public void loadNextPage() {
        // No new page is requested while a load runs or after a short page.
        if (!loading && hasMore) {
            load(page + 1, true);
        }
    }

    /** Keeps the rows with the text in any field; empty text shows all. */
    public void search(String text) {
        // Kept so that later pages are built with the same search filter.
        searchText = text;
        load(0, false);
    }

    protected SelectDataQuery buildQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setParentDataSourceItem(parentItem);
        query.setSortOptions(control.getClientSortOptions());
        query.setPageSize(PAGE_SIZE);
        // Copied so the search clauses added below leave the control's own list of where items
        // unchanged.
        List<WhereItem> where = new ArrayList<>(control.getServerSearchOptions().getWhereItems());
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
        // Adds a bracketed group joined to the control's conditions by AND, inside which each
        // field of the data source gets a CONTAINS test joined by OR. The group is skipped for
        // null or empty text, or when the data source is not found.
        if (searchText != null && !searchText.isEmpty() && dataSource != null) {
            where.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, null, "AND"));
            for (DataField field : dataSource.getFields().values()) {
                where.add(new WhereItem(field, AdvancedSearchCondition.CONTAINS, searchText, "OR"));
            }
            where.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, null, "AND"));
        }
        query.setWhereItems(where);
        return query;
    }

    private void load(final int pageNumber, boolean allowCache) {
        // Cancels the pending load, so late rows from an older query, such as one with earlier
        // search text, are never applied.
        if (disposable != null) {
            disposable.dispose();
        }
        final SelectDataQuery query = buildQuery();
        query.setPageNumber(pageNumber);
        query.setAllowSelectFromCache(allowCache);
        loading = true;
        if (pageNumber == 0) {
            view.showLoading();
        } else {
            view.showPageLoading();
        }
        // The query runs synchronously on the IO scheduler, and both results and errors are
        // handled on the main thread, where all of this state is changed.
        disposable = Single.fromCallable(() -> DataSourceManager.getInstance().selectSync(query).getItems())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> {
                    loading = false;
                    // A first page replaces the rows and clears all checks, while later pages only
                    // append.
                    if (pageNumber == 0) {
                        items.clear();
                        checkedItems.clear();
                    }
                    items.addAll(loaded);
                    page = pageNumber;
                    hasMore = loaded.size() == PAGE_SIZE;
                    // Subclasses see the new rows before the view is told.
                    onItemsLoaded();
                    view.onDataLoaded();
                }, error -> {
                    // On error, page and hasMore keep their old values, so a later loadNextPage
                    // asks for the same page again.
                    loading = false;
                    view.onDataLoadingError(error);
                });
    }

    /** Runs after each loaded page, before the view is told. */
    protected void onItemsLoaded() {
    }

    public boolean isLoading() {
        return loading;
    }

    public List<DatasourceItem> getItems() {
        return items;
    }

    public List<DatasourceItem> getCheckedItems() {
        // Built in list order as a new list, so checked rows come back in the order they are
        // shown.
        List<DatasourceItem> checked = new ArrayList<>();
        for (DatasourceItem item : items) {
            if (checkedItems.contains(item)) {
                checked.add(item);
            }
        }
        return checked;
    }

    public void setItemChecked(int position, boolean checked) {
        if (checked) {
            // The position must be a valid index into the loaded rows, or the list throws.
            checkedItems.add(items.get(position));
        } else {
            checkedItems.remove(items.get(position));
        }
    }

    /** Removes the row from the data source and the list. */
    public void deleteItem(DatasourceItem item) throws Exception {
        // The row is removed from the data source first; if that throws, the list and the checks
        // stay unchanged.
        DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
        items.remove(item);
        checkedItems.remove(item);
        // Runs the load hook so subclasses see the shorter list; the view is not told here.
        onItemsLoaded();
    }

    public void destroy() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isItemChecked(int position) {
        return checkedItems.contains(items.get(position));
    }
}
