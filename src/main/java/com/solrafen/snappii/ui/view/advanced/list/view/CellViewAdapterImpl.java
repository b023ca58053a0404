/*
 * A RecyclerView adapter that lists datasource items from a CheckableDataProvider, plus one
 * trailing progress row while loading. Each bind wraps the item in a new SFormValue named by its
 * position and passes it to the holder. The holder then gets the adapter's current state, the
 * item's check flag and the edit permissions, and its calculations run last. Row, delete, edit,
 * check and SButton events from holders are turned into adapter positions and forwarded to the
 * single Listener. showProgressView and removeProgressView toggle the loading flag and notify the
 * insertion or removal of the extra row.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

public class CellViewAdapterImpl extends RecyclerView.Adapter<CellViewHolder> implements CellViewAdapter{

    /**
     * Positions below the provider's count are ITEM_TYPE; the one extra position counted while
     * loading is PROGRESS_VIEW_TYPE.
     */
    private static final int ITEM_TYPE = 1;
    private static final int PROGRESS_VIEW_TYPE = 2;
    private final CellViewHolderFactory viewHolderFactory;
    private final LayoutInflater inflater;

    private final CheckableDataProvider<DatasourceItem> dataProvider;
    private CellViewAdapter.Listener listener;

    private InvalidateListener invalidateListener;

    private EditPermissions editPermissions;
    private CellViewState cellViewState = CellViewState.NONE;

    private boolean loading = false;

    /**
     * Time of the last accepted row click, used to drop rapid repeat clicks; delete, edit and
     * check events are not throttled.
     */
    private long mLastClickTime = 0;

    public CellViewAdapterImpl(Context context,
                               CellViewHolderFactory viewHolderFactory,
                               CheckableDataProvider<DatasourceItem> dataProvider) {
        this.viewHolderFactory = viewHolderFactory;
        this.dataProvider = dataProvider;
        this.inflater = LayoutInflater.from(context);
    }

    private DatasourceItem getItem(int position) {
        return dataProvider.getItem(position);
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (PROGRESS_VIEW_TYPE == viewType) {
            View progressView = inflater.inflate(R.layout.advanced_list_progress_view, parent, false);
            return viewHolderFactory.createProgressHolder(progressView);
        }
        ItemCellView cellView = (ItemCellView) inflater.inflate(R.layout.advanced_list_cell_view, parent, false);
        // Each holder gets its own listener, which reads the holder's adapter position when the
        // event fires, so a recycled holder reports its current row.
        final CellViewHolder viewHolder = viewHolderFactory.createDataHolder(cellView);
        viewHolder.setListener(new CellViewHolder.CellViewListener() {
            @Override public void onClick(CellViewHolder holder) {
                        // Utils.canPerformSecondClick decides whether enough time has passed, and
                        // the timestamp is updated only when a click is accepted.
                        if (!Utils.canPerformSecondClick(mLastClickTime)){
                            return;
                        }
                        mLastClickTime = System.currentTimeMillis();
                        int position = viewHolder.getAdapterPosition();
                        // RecyclerView returns NO_POSITION for a holder that is not bound to a
                        // current row, such as one being removed, and such clicks are ignored.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (listener != null) {
                            listener.onItemClick(position);
                        }
                    }

            @Override public void onDeleteClick(CellViewHolder holder) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (listener != null) {
                    listener.onItemDelete(position);
                }
            }

            @Override public void onEditClick(CellViewHolder holder) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (listener != null) {
                    listener.onItemEdit(viewHolder.getAdapterPosition());
                }
            }

            @Override public void onCheckChanged(CellViewHolder holder, boolean isChecked) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (listener != null) {
                    listener.onItemCheck(viewHolder.getAdapterPosition(), isChecked);
                }
            }

            @Override public void onSButtonClicked(CellViewHolder holder,SFormValue formValue, SView sButton) {
                if(listener != null){
                    listener.onSButtonClicked(viewHolder.getAdapterPosition(), formValue,sButton);
                }
            }
        });
        return viewHolder;
    }

    @Override public void onViewRecycled(CellViewHolder holder) {
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        // The progress row receives a null form value, so holders from createProgressHolder must
        // accept null.
        if (getItemViewType(position) != ITEM_TYPE) {
            // We don't need to manipulate ProgressView
            holder.setValues(null, position);
            return;
        }
        DatasourceItem item = getItem(position);
        // The form value is named by the row position, e.g. row 3 gives "3".
        SFormValue formValue = new SFormValue(String.valueOf(position));
        formValue.setDatasourceItem(item);
        holder.setValues(formValue, position);

        // Layout is requested after the new values are set, so the row is measured again with its
        // new content.
        holder.itemView.requestLayout();
        holder.setState(cellViewState, dataProvider.isItemChecked(position), editPermissions);

        // Calculations run after values and state are set, keyed by the position as a string.
        holder.performCalculations(Integer.toString(position));
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 items, positions 0 to 9 are items and position 10 is the progress row.
        if (position >= dataProvider.getCount()) {
            return PROGRESS_VIEW_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        int count = dataProvider.getCount();
        // While loading, the count includes one extra row for the progress view.
        if (loading) {
            count++;
        }
        return count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEditPermissions(EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
    }

    /**
     * Nothing is notified here, so the new state reaches rows only as they are bound again.
     */
    public void setCellViewState(CellViewState cellViewState) {
        this.cellViewState = cellViewState;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    public void showProgressView() {
        // The guard means repeated calls insert only one progress row.
        if (!loading) {
            loading = true;
            // Called after the flag is set, so the new last row is the progress row.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeProgressView() {
        if (loading) {
            loading = false;
            // With the flag cleared, getItemCount() equals the provider's count, which is the
            // index the progress row had as long as that count has not changed, e.g. with 10 items
            // the row sat at 10 and 10 is removed.
            notifyItemRemoved(getItemCount());
        }
    }

}
