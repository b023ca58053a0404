package com.solrafen.snappii.ui.view.advanced;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewAdapter;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewBackgroundProvider;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewHolder;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewHolderFactory;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewState;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemCellView;
import com.solrafen.snappii.ui.view.advanced.list.view.ProgressViewHolder;
import com.solrafen.snappii.values.SFormValue;

/** Cells showing one field of the row as text, standing in for the view factory's cells. */
public class TextCellFactory implements CellViewHolderFactory {

    private final String fieldId;
    private final CellViewBackgroundProvider background = new CellViewBackgroundProvider(0xffffffff, 0xffeeeeee);

    public TextCellFactory(String fieldId) {
        this.fieldId = fieldId;
    }

    /** A cell holder that keeps the state it was given. */
    public class Holder extends CellViewHolder {
        public final TextView text;
        public CellViewState state;
        public boolean canEdit;
        private DatasourceItem item;

        Holder(ItemCellView view) {
            super(background, view);
            text = new TextView(view.getContext());
            ((FrameLayout) view.findViewById(R.id.cell_layout)).addView(text);
            view.setOnClickListener(v -> listener.onClick(this));
        }

        @Override
        public void setValues(SFormValue formValue, int position) {
            item = formValue.getDatasourceItem();
            text.setText(formValue.getDatasourceItem().getRawValues().get(fieldId));
        }

        @Override
        public void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions permissions) {
            this.state = state;
            canEdit = permissions.isAllowItemEdit(item);
        }

        @Override
        public void performCalculations(String key) {
        }
    }

    @Override
    public CellViewHolder createDataHolder(ItemCellView view) {
        return new Holder(view);
    }

    @Override
    public CellViewHolder createProgressHolder(View view) {
        return new ProgressViewHolder(background, view);
    }
}
