/*
 * Binds one row of an advanced list to a custom cell layout. The constructor builds one SView per
 * cell control and indexes them by control id in views. setValues fills those views from a
 * DatasourceItem and collects the values into formValue. performCalculations runs a per-row
 * formulas manager whose listeners push recalculated values, enablement and visibility back into
 * the indexed views. setState drives the overlay, and clicks on the row, overlay, checkbox, edit
 * and delete buttons and clickable controls are forwarded to listener with this holder, so
 * setValues must run before performCalculations and onSButtonClick, which read formValue and item.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SDataUploadInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CustomCellViewHolder extends CellViewHolder {
    /**
     * Filled once during build by the ViewCreatedListener; a later view with the same control id
     * replaces the earlier one.
     */
    public Map<String, SView> views = new HashMap<>();
    /**
     * Replaced on every setValues and extended by CellViewSViewListener whenever a view reports a
     * changed value.
     */
    public SFormValue formValue;

    private CheckBox overlayCheckbox;
    private FrameLayout cellLayout;
    private SViewFactory viewFactory;
    private List<Control> cellControls;
    /**
     * Shared template from the factory; performCalculations builds a fresh manager from it and
     * this row's formValue on every call.
     */
    private ControlValueFormulasManager formulasManagerPrototype;
    private OverlayItemView overlay;
    private CellViewState state;
    /**
     * Datasource item of the bound row, set by setValues and read by the permission checks in
     * setState and by onSButtonClick.
     */
    private DatasourceItem item;

    public CustomCellViewHolder(SViewFactory viewFactory,
                                List<Control> cellControls,
                                CellViewBackgroundProvider backgroundProvider,
                                ControlValueFormulasManager formulasManager,
                                View itemView) {
        super(backgroundProvider, itemView);
        this.viewFactory = viewFactory;
        this.cellControls = cellControls;
        this.formulasManagerPrototype = formulasManager;
        // findViews must run before build, which attaches listeners to overlay, overlayCheckbox
        // and cellLayout.
        findViews();
        build();
    }

    private void findViews() {
        overlay = itemView.findViewById(R.id.overlay);
        overlayCheckbox = overlay.findViewById(R.id.checkbox);
        cellLayout = itemView.findViewById(R.id.cell_layout);
    }

    protected void build() {
        // Lets the cell container take focus before its child controls, so focusable inputs inside
        // the cell are not offered focus first.
        cellLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // The listener records each created SView under its control id so setValues and the
        // formula listeners can find it later.
        ViewGroup layout = SnappiiApplication.getInstance().getAppModule().getLayoutBuilder()
                .buildLayout(cellControls, itemView.getContext(), null, true, viewFactory,
                        new LayoutBuilder.ViewCreatedListener() {
                @Override
                public void onViewCreated(SView view) {
                    views.put(view.getControlId(), view);
                }
            });
        ViewUtils.replaceView(cellLayout, layout);
        itemView.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onClick(CustomCellViewHolder.this);
                }
            }
        );
        // A CheckBox toggles itself before its click listener runs, so isChecked already reports
        // the new state here.
        overlayCheckbox.setOnClickListener((v) -> {
                if (listener != null) {
                    listener.onCheckChanged(CustomCellViewHolder.this, overlayCheckbox.isChecked());
                }
            }
        );
        // A tap anywhere on the overlay goes through the checkbox, so it toggles and notifies the
        // listener the same way as a direct tap.
        overlay.setOnClickListener((v) ->
                overlayCheckbox.performClick());
    }

    /**
     * Controls without a view in this cell are skipped. When the value factory returns null the
     * error is logged, the view keeps its previous value and nothing is added to formValue, but
     * the click, favorites, position tag and change listener wiring still happen.
     */
    @Override
    public void setValues(SFormValue formValue, int position) {
        this.item = formValue.getDatasourceItem();
        Drawable drawable = backgroundProvider.getBackground(position);
        ViewUtils.setBackgroundDrawable(itemView, drawable);
        this.formValue = formValue;
        for (Control cellControl : cellControls) {
            SView sView = views.get(cellControl.getControlId());
            if (sView != null) {
                SValue value = SValueFactory.createControlValue(cellControl, item);
                if (value == null) {
                    Timber.e("Datasource value for " + cellControl.getControlId() + " is null");
                } else {
                    sView.setValue(value);
                    formValue.addControlValue(value);
                }
                if (sView instanceof SClickable) {
                    ((SClickable) sView).setSButtonClickListener(this);
                }
                if (sView instanceof SAddToFavoritesButtonView) {
                    ((SAddToFavoritesButtonView) sView).setDatasourceItem(item);
                }
                ((View) sView).setTag(-1, position);
                // A new listener is attached on every bind, so edits in a recycled view are merged
                // into the formValue of the row now bound.
                sView.setSViewListener(new CellViewSViewListener(this));
            }
        }
        // Runs after the loop, so every cell value has already been set and added to formValue
        // before any view refreshes.
        for (SView sView : views.values()) {
            if (sView instanceof Refreshable) {
                refreshRefreshableView(sView.getControlId(), (Refreshable) sView);
            }
        }
    }

    /**
     * Results for control ids that have no view in this cell are ignored by every listener below.
     */
    @Override
    public void performCalculations(String datafetchKey) {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(formulasManagerPrototype, formValue);
        formulasManager.setKey(datafetchKey);
        formulasManager.setValueRecalculatedListener((controlId, controlValue) -> {
            SView view = views.get(controlId);
            // Refreshable views are refreshed through refreshRefreshableView instead of receiving
            // the value, so server-filtered ones are left unchanged.
            if (view instanceof Refreshable) {
                refreshRefreshableView(controlId, (Refreshable) view);
            } else if (view != null) {
                view.setValue(controlValue);
            }
        });
        formulasManager.setEnableRecalculatedListener((controlId, enable) -> {
            SView view = views.get(controlId);
            if (view != null) {
                view.setViewEnabled(enable);
            }
        });
        formulasManager.setShowRecalculatedListener((controlId, show) -> {
            SView view = views.get(controlId);
            if (view != null) {
                view.setVisible(show);
            }
        });
        formulasManager.setItemListValueRecalculatedListener((controlId, field, value) -> {
            SView view = views.get(controlId);
            // Only upload inputs take item-list results; the config entry for controlId must be a
            // FileUploadInput or the cast throws ClassCastException.
            if (view instanceof SDataUploadInputView) {
                SDataUploadInputView uploadInputView = (SDataUploadInputView) view;
                String fieldId = ((FileUploadInput) SnappiiApplication.getConfig()
                        .getControlById(controlId)).getFieldIdByFormulaField(field);
                uploadInputView.getValue().setFormulasFields(fieldId, value.getTextValue());
            }
        });
        // Unlike the other paths, a Refreshable view here gets both the value and a direct
        // refresh, without the server-filter check.
        formulasManager.setDefaultValueRecalculatedListener((controlId, value) -> {
            SView view = views.get(controlId);
            if (view != null) {
                view.setValue(value);
            }
            if (view instanceof Refreshable) {
                ((Refreshable) view).refresh();
            }
        });
        formulasManager.recalculateAll();
    }

    /**
     * If the config lookup yields null, instanceof is false and the view is refreshed.
     */
    private void refreshRefreshableView(String controlId, Refreshable view) {
        Control config = SnappiiApplication.getConfig()
                .getControlById(controlId);
        boolean serverFiltered = config instanceof ServerFilteredControl;
        if (!serverFiltered) {
            view.refresh();
        }
    }

    /**
     * A null or NONE state hides the whole overlay. Otherwise each overlay control shows only when
     * the state asks for it, and the edit and delete buttons also need the permission for the
     * bound item. A button's click listener is set only when it is shown; while GONE it cannot be
     * tapped.
     */
    @Override
    public void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions permissions) {
        this.state = state;
        if (state != null && !state.equals(CellViewState.NONE)) {
            CheckBox checkBox = overlay.findViewById(R.id.checkbox);
            if (state.isShowSelectionControl()) {
                checkBox.setChecked(checked);
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
            overlay.setHighlight(state.isShowOverlay());
            View editButton = overlay.findViewById(R.id.edit_button);
            if (permissions.isAllowItemEdit(item) && state.isShowEditControl()) {
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEditClick(CustomCellViewHolder.this);
                        }
                    }
                });
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
            View deleteButton = overlay.findViewById(R.id.delete_button);
            if (permissions.isAllowItemDelete(item) && state.isShowDeleteControl()) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(CustomCellViewHolder.this);
                        }
                    }
                });
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSButtonClick(SView view) {
        // An exception while reattaching the item is only logged and the click is still forwarded.
        try {
            formValue.setDatasourceItem(item);
        } catch (Exception e) {
            Timber.e(e.toString());
        }
        if (listener != null) {
            listener.onSButtonClicked(this, formValue, view);
        }
        // Always reports the click as handled.
        return true;
    }

    /**
     * Holds the holder weakly so listeners left on views do not keep it reachable; once it is
     * collected, value changes are dropped.
     */
    private static class CellViewSViewListener implements SViewListener {
        private WeakReference<CustomCellViewHolder> viewHolderWeakReference;

        public CellViewSViewListener(CustomCellViewHolder viewHolder) {
            viewHolderWeakReference = new WeakReference<>(viewHolder);
        }

        @Override
        public void onValueChanged(SValue value) {
            if (viewHolderWeakReference.get() == null) {
                return;
            }
            viewHolderWeakReference.get().formValue.addControlValue(value);
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    }
}
