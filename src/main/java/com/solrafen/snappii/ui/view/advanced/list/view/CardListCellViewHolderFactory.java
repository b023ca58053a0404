/*
 * Makes the row holders of a card list. Data rows are first given the control's cell height and
 * then a CardListCellViewHolder built from the control's cell controls. Spinner rows get a
 * ProgressViewHolder. Both kinds share one background provider, so rows alternate between the two
 * list colours by position.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.view.View;

import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.ui.view.SViewFactory;

/**
 * Builds the cells of a list of saved cards: the card's number masked and its brand's icon.
 */
public class CardListCellViewHolderFactory implements CellViewHolderFactory {

    private final AdvancedControl control;
    private final SViewFactory sViewFactory;
    private final CellViewBackgroundProvider backgroundProvider;

    public CardListCellViewHolderFactory(AdvancedControl control, SViewFactory sViewFactory,
                                         CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = sViewFactory;
        this.backgroundProvider = backgroundProvider;
    }

    @Override
    public CellViewHolder createDataHolder(ItemCellView view) {
        // Sets the height before the holder is built, so the cell's first measure already uses it.
        view.setCellViewHeight(control.getCellViewHeight());
        return new CardListCellViewHolder(sViewFactory, control.getCellControls(), backgroundProvider, null, view);
    }

    @Override
    public CellViewHolder createProgressHolder(View view) {
        return new ProgressViewHolder(backgroundProvider, view);
    }
}
