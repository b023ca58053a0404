/*
 * Shows a data source's rows as a grid of cells and loads further pages as the user scrolls to the
 * end. The constructor wires the presenter, adapter and grid together, then starts the first load.
 * The presenter calls back showPageLoading, onDataLoaded and onDataLoadingError to show or drop
 * the spinner row and redraw. Taps and edits become an SFormValue, which is passed to the view
 * listener and kept as the control's value. The number of columns is recomputed whenever the
 * view's size changes.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import timber.log.Timber;

/**
 * Advanced gallery control: the rows of a data source as a grid of cells of the control's width,
 * loaded page by page, refreshed by pulling it down. Its value is the cell the user last tapped.
 */
public class SAdvancedGalleryView extends SAdvancedRefreshableGallery implements SView<SFormValue>, SClickable,
        AdvancedListPresenter.ListView, CellViewAdapter.Listener {

    private final AdvancedControl control;
    private final AdvancedListPresenter presenter;
    private final CellViewAdapterImpl adapter;
    private final GridLayoutManager layoutManager;
    private String controlId;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private SButtonListener sButtonListener;
    private SFormValue value;
    private boolean viewEnabled = true;

    public SAdvancedGalleryView(Context context, AdvancedControl control, CellViewHolderFactory holderFactory) {
        super(context);
        this.control = control;
        controlId = control.getControlId();
        // No parent item is passed, so the gallery is not limited to the rows of a parent record.
        presenter = new AdvancedListPresenter(control, null, this);
        adapter = new CellViewAdapterImpl(context, holderFactory, presenter);
        adapter.setListener(this);
        // Starts with one column, because the width is not known until onSizeChanged sets the real
        // count.
        layoutManager = new GridLayoutManager(context, 1);
        SAdvancedListSubViewBase body = new SAdvancedListSubViewBase(context, layoutManager);
        RecyclerView recyclerView = body.getRecyclerView();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires when the last row, or the spinner row after it, comes into view. Example:
                // with 20 rows loaded, reaching position 19 asks for the next page.
                if (layoutManager.findLastVisibleItemPosition() >= presenter.getCount() - 1) {
                    presenter.loadNextPage();
                }
            }
        });
        // Adds the body at index 0, so it comes first among the wrapper's children, and it fills
        // the view.
        addView(getSubViewWrapper(body), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts loading only after the adapter and scroll listener are in place, so the callbacks
        // find them ready.
        presenter.refresh();
    }

    /** As many columns as cells of the control's width fit. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Converts the cell width from dp to pixels. Example: 120 dp at density 2.0 is 240 px, so
        // a 1080 px wide view gets 1080 / 240 = 4 columns. A cell narrower than the view gets at
        // least 1 column, and a width of 0 gives 1 column.
        int cellWidth = (int) (control.getCellViewWidth() * getResources().getDisplayMetrics().density);
        layoutManager.setSpanCount(cellWidth > 0 ? Math.max(1, w / cellWidth) : 1);
    }

    public AdvancedListPresenter getPresenter() {
        return presenter;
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
        // Drops the spinner row before the full redraw, so the redraw binds only data rows.
        adapter.removeProgressView();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataLoadingError(Throwable error) {
        Timber.e(error);
        // Reuses the normal end of loading to drop the spinner and redraw the rows already held,
        // then tells the user.
        onDataLoaded();
        Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_SHORT).show();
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

    /** A gallery shows no delete control; rows are deleted from the lists. */
    @Override
    public void onItemDelete(int position) {
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        presenter.setItemChecked(position, checked);
    }

    @Override
    public void onSButtonClicked(int position, SFormValue formValue, SView view) {
        // The value changes only when a button listener is set, so that getValue then returns the
        // row whose button was pressed.
        if (sButtonListener != null) {
            value = formValue;
            sButtonListener.onSButtonClick(view);
        }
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
        // Keeps its own flag besides the platform enabled state and sets both together.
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
        // Releases the presenter when the view leaves the window.
        presenter.destroy();
    }
}
