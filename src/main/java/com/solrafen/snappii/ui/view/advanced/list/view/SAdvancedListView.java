/*
 * Shows a data source's rows in a vertical list under a toolbar, loaded page by page by a
 * presenter. setControl must run before anything else uses the list. It builds the toolbar, a
 * presenter (the cart presenter for a shopping cart control), the adapter and the RecyclerView,
 * then starts the first load. Toolbar actions such as refresh, search, sort, share and edit mode
 * come back through the callback methods. Row taps and edits become an SFormValue for the view
 * listener. Deleting a row asks the user first, then removes the row through the presenter and
 * tells the invalidate listener.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.fragments.SortFragment;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.ShoppingCartPresenter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import timber.log.Timber;

/**
 * Advanced list control: a toolbar over the rows of a data source, loaded page by page by its
 * presenter. Its value is the row the user last tapped.
 */
public class SAdvancedListView extends SBaseListView<SValue> implements SView<SFormValue>, SSearchable, SClickable,
        AdvancedListPresenter.ListView, ToolbarView.StateCallback, ToolbarView.ActionListener,
        CellViewAdapter.Listener, CellViewAdapter.EditPermissions {

    protected ToolbarView toolbarView;
    private AdvancedControl control;
    private String controlId;
    private AdvancedListPresenter presenter;
    private CellViewAdapterImpl adapter;
    private RecyclerView recyclerView;
    private InvalidateListener invalidateListener;
    private SearchListener searchListener;
    private SButtonListener sButtonListener;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SFormValue value;
    private boolean viewEnabled = true;

    public SAdvancedListView(Context context) {
        super(context);
    }

    /** Binds the control (rows of the parent item, if any) and builds the toolbar and rows. */
    public void setControl(AdvancedControl control, DatasourceItem parentItem, CellViewHolderFactory holderFactory) {
        this.control = control;
        this.controlId = control.getControlId();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Builds the toolbar first, because the cart presenter created next needs toolbarView.
        content.addView(getToolbarLayout(LayoutInflater.from(getContext())));
        // For a ShoppingCart control, getToolbarLayout must have put a ShoppingCartToolBarView in
        // toolbarView, or this cast throws ClassCastException.
        presenter = control instanceof ShoppingCart
                ? new ShoppingCartPresenter((ShoppingCart) control, parentItem, this, (ShoppingCartToolBarView) toolbarView)
                : new AdvancedListPresenter(control, parentItem, this);
        adapter = new CellViewAdapterImpl(getContext(), holderFactory, presenter);
        adapter.setListener(this);
        adapter.setEditPermissions(this);
        // Hands over a listener set before setControl, when no adapter existed yet.
        adapter.setInvalidateListener(invalidateListener);
        recyclerView = new RecyclerView(getContext());
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires when the last row, or the spinner row after it, is in view. Example: with
                // 20 rows, reaching position 19 asks for the next page.
                if (layoutManager.findLastVisibleItemPosition() >= presenter.getCount() - 1) {
                    presenter.loadNextPage();
                }
            }
        });
        // A height of 0 with weight 1 lets the rows take all the height left below the toolbar.
        content.addView(recyclerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Sets the toolbar's mode before the first load finishes; onDataLoaded updates it again
        // afterwards.
        toolbarView.updateMode();
        presenter.refresh();
    }

    /** The toolbar: the shared list toolbar, kept in toolbarView. */
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Inflates without attaching; setControl adds the toolbar to its vertical layout.
        // Subclasses that override this method must still set toolbarView.
        View toolbar = inflater.inflate(R.layout.list_toolbar, this, false);
        // The advanced search button appears only for a searchable control that asks for it. The
        // sort button appears only for a sortable control whose server sort options are not always
        // applied.
        toolbarView = new ToolbarView(toolbar, this, this, control.isShowRefreshButton(), control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(),
                control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                getShareButtonCustomTitle(), control.getControlId());
        return toolbar;
    }

    public AdvancedControl getAdvancedControl() {
        return control;
    }

    public String getShareButtonCustomTitle() {
        return Utils.getLocalString("shareButton", "Share");
    }

    public AdvancedListPresenter getPresenter() {
        return presenter;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setInvalidateListener(InvalidateListener listener) {
        invalidateListener = listener;
        // Before setControl there is no adapter, so the listener is only stored until then.
        if (adapter != null) {
            adapter.setInvalidateListener(listener);
        }
    }

    @Override
    public void refresh() {
        presenter.refresh();
    }

    @Override
    public void showPageLoading() {
        adapter.showProgressView();
    }

    @Override
    public void onDataLoaded() {
        super.onDataLoaded();
        adapter.removeProgressView();
        // Redraws every row, then updates the toolbar's mode for the new set of rows.
        adapter.notifyDataSetChanged();
        toolbarView.updateMode();
    }

    @Override
    public void onDataLoadingError(Throwable error) {
        Timber.e(error);
        // Calls only the base class handler, so the rows are not redrawn and the toolbar mode is
        // not updated; the rows already shown stay on screen.
        super.onDataLoaded();
        adapter.removeProgressView();
        Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean hasItems() {
        // False before setControl has created the presenter, and false while no rows are loaded.
        return presenter != null && presenter.getCount() > 0;
    }

    @Override
    public void onRefresh() {
        presenter.refresh();
    }

    @Override
    public void onSearch(String query) {
        if (searchListener != null) {
            // Tells the search listener first, with null as the second argument, and then runs the
            // search in the presenter.
            searchListener.onSearchStarted(query, null);
        }
        presenter.search(query);
    }

    /** The list's search form is its search field. */
    @Override
    public void onAdvancedSearch() {
        toolbarView.showSearchField();
    }

    /** Opens the sort dialog, which sets the control's sort options and refreshes this list. */
    @Override
    public void onSort() {
        SortFragment sort = new SortFragment();
        Bundle args = new Bundle();
        // The sort dialog finds the control by its id under the key advancedListId and refreshes
        // this list through setRefreshable.
        args.putString("advancedListId", control.getControlId());
        sort.setArguments(args);
        sort.setRefreshable(this);
        // Needs the view's context to be an Activity; any other context throws ClassCastException.
        sort.show(((Activity) getContext()).getFragmentManager(), "sort");
    }

    /** Shares the shown rows as text. */
    @Override
    public void onShare() {
        StringBuilder text = new StringBuilder();
        for (DatasourceItem item : presenter.getItems()) {
            // Writes each row's raw values in collection string form, one row per line, for
            // example "[Bolt, 3]".
            text.append(item.getRawValues().values()).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, control.getTitle())
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        getContext().startActivity(Intent.createChooser(intent, getShareButtonCustomTitle()));
    }

    @Override
    public void onEditModeChanged(boolean editMode) {
        // Only EDIT and NONE are set here; the full redraw makes every bound row apply the new
        // state.
        adapter.setCellViewState(editMode ? CellViewState.EDIT : CellViewState.NONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        select(position, SFormValue.MODE_ADD);
    }

    @Override
    public void onItemEdit(int position) {
        select(position, SFormValue.MODE_EDIT);
    }

    /**
     * Builds a new value for each selection: a tap gives MODE_ADD and an edit gives MODE_EDIT. The
     * listener is told only if it wants values.
     */
    private void select(int position, int mode) {
        value = new SFormValue(controlId);
        value.setDatasourceItem(presenter.getItem(position));
        value.setMode(mode);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    /** Asks, then removes the row from its data source and the list. */
    @Override
    public void onItemDelete(final int position) {
        // Takes the item when the delete button is tapped, so the dialog deletes that item even if
        // rows change while it is open.
        final DatasourceItem item = presenter.getItem(position);
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("deleteConfirmation", "Delete?"))
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), (dialog, which) -> {
                    try {
                        presenter.deleteItem(item);
                    } catch (Exception e) {
                        // On failure the row stays in the list, and the invalidate listener is not
                        // told.
                        onDataLoadingError(e);
                        return;
                    }
                    // Uses the position the user tapped to remove just that row instead of
                    // redrawing the whole list.
                    adapter.notifyItemRemoved(position);
                    toolbarView.updateMode();
                    if (invalidateListener != null) {
                        invalidateListener.invalidated(item);
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                .show();
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        presenter.setItemChecked(position, checked);
    }

    @Override
    public void onSButtonClicked(int position, SFormValue formValue, SView view) {
        if (sButtonListener != null) {
            value = formValue;
            sButtonListener.onSButtonClick(view);
        }
    }

    /** Rows without an owner, or owned by the logged-in user, may be changed. */
    @Override
    public boolean isAllowItemEdit(DatasourceItem item) {
        String owner = item.getSnappiiUserId();
        // Compares the owner id with the logged-in user's ID as a string. Example: owner "42" and
        // user ID 42 may edit, while an empty owner string matches no ID.
        return owner == null || owner.equals(String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
    }

    @Override
    public boolean isAllowItemDelete(DatasourceItem item) {
        // Deleting follows the same rule as editing.
        return isAllowItemEdit(item);
    }

    @Override
    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    @Override
    public void setSButtonClickListener(SButtonListener listener) {
        sButtonListener = listener;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public SFormValue getValue() {
        return value;
    }

    @Override
    public void setValue(SFormValue value) {
        this.value = value;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return viewEnabled;
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        viewEnabled = enabled;
        setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Checks for null because setControl may never have run.
        if (presenter != null) {
            presenter.destroy();
        }
    }
}
