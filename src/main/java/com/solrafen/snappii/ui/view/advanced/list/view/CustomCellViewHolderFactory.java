/*
 * Creates row holders for an advanced list control. Data rows get a CustomCellViewHolder built
 * from the control's cell controls, with the overlay checkbox placed and the cell size set from
 * the control; progress rows get a ProgressViewHolder. One formulas manager prototype, built over
 * the cell controls with a new SFormValue, is shared by every holder this factory creates.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.values.SFormValue;

public class CustomCellViewHolderFactory implements CellViewHolderFactory {

    private final ControlValueFormulasManager formulasManagerPrototype;
    private SViewFactory sViewFactory;
    private AdvancedControl control;
    private CellViewBackgroundProvider backgroundProvider;
    private int cellViewHeight;
    private int cellViewWidth;

    public CustomCellViewHolderFactory(AdvancedControl control, SViewFactory sViewFactory,
                                       CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = sViewFactory;
        this.backgroundProvider = backgroundProvider;
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
        // Cell size is read once here; holders created later use these stored numbers, not fresh
        // values from the control.
        cellViewWidth = control.getCellViewWidth();
        cellViewHeight = control.getCellViewHeight();
    }

    @Override
    public CellViewHolder createDataHolder(ItemCellView view) {
        OverlayItemView overlay = view.findViewById(R.id.overlay);
        // If the row layout has no overlay, the checkbox placement is skipped and only the size is
        // applied.
        if (overlay != null) {
            overlay.setCheckboxPosition(control.getCheckboxPosition());
        }
        view.setCellViewHeight(cellViewHeight);
        view.setCellViewWidth(cellViewWidth);
        return new CustomCellViewHolder(sViewFactory, control.getCellControls(), backgroundProvider,
                formulasManagerPrototype, view);
    }

    @Override
    public CellViewHolder createProgressHolder(View view) {
        return new ProgressViewHolder(backgroundProvider, view);
    }
}
