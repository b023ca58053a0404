/*
 * Keeps a shopping cart's subtotal in its toolbar and empties the cart. When the base presenter
 * has loaded rows it calls onItemsLoaded, which recomputes getSubtotal and shows it. makePayment
 * charges that subtotal and deletes every loaded item only after the payment service reports
 * success; deleteItems deletes the checked items, or every item when none is checked. Both go
 * through removeAll and send failures to the view's error path.
 */
package com.solrafen.snappii.ui.view.advanced.list.presenter;

import android.content.Context;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.payments.PaymentService;
import com.solrafen.snappii.ui.view.advanced.list.view.ShoppingCartToolBarView;
import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of a shopping cart: keeps the toolbar's subtotal (sum of price times quantity, an
 * empty quantity counting as 1), has the subtotal paid through the payment service and clears items.
 */
public class ShoppingCartPresenter extends AdvancedListPresenter {

    public static final String PRICE_FIELD = "Price";
    public static final String QUANTITY_FIELD = "Quantity";

    private final ShoppingCartToolBarView toolbar;

    public ShoppingCartPresenter(ShoppingCart control, DatasourceItem parentItem, ListView view,
                                 ShoppingCartToolBarView toolbar) {
        super(control, parentItem, view);
        this.toolbar = toolbar;
    }

    /**
     * Sums price times quantity over the loaded rows, a missing price counting as 0. Example:
     * Price 2.50 with no Quantity, plus Price 3 with Quantity 2, gives 2.50 + 6 = 8.50.
     */
    public BigDecimal getSubtotal() {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (DatasourceItem item : getItems()) {
            BigDecimal price = number(item.getRawValues().get(PRICE_FIELD), BigDecimal.ZERO);
            BigDecimal quantity = number(item.getRawValues().get(QUANTITY_FIELD), BigDecimal.ONE);
            subtotal = subtotal.add(price.multiply(quantity));
        }
        return subtotal;
    }

    private static BigDecimal number(String text, BigDecimal empty) {
        // Blank or missing text gives the default; any other text must be a decimal number, or new
        // BigDecimal throws NumberFormatException.
        return text == null || text.trim().isEmpty() ? empty : new BigDecimal(text.trim());
    }

    @Override
    protected void onItemsLoaded() {
        toolbar.setSubtotalPrice(getSubtotal());
    }

    /** Asks the payment service for the subtotal; a payment made empties the cart. */
    public void makePayment() {
        Context context = SnappiiApplication.getContext();
        if (!PaymentService.of(context).pay(getSubtotal())) {
            Toast.makeText(context, Utils.getLocalString("paymentDeclinedMessage", "The payment was not made"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Loops over a copy of the loaded items, so the loop does not depend on a list that
            // deleteItem may change.
            removeAll(new ArrayList<>(getItems()));
        } catch (Exception e) {
            view.onDataLoadingError(e);
        }
    }

    /** Removes the checked items, or all when none is checked. */
    public void deleteItems() {
        List<DatasourceItem> items = getCheckedItems();
        try {
            removeAll(items.isEmpty() ? new ArrayList<>(getItems()) : items);
        } catch (Exception e) {
            view.onDataLoadingError(e);
        }
    }

    /**
     * Stops at the first deletion that throws and leaves the remaining items; onDataLoaded then
     * runs only when every deletion succeeded.
     */
    private void removeAll(List<DatasourceItem> items) throws Exception {
        for (DatasourceItem item : items) {
            deleteItem(item);
        }
        view.onDataLoaded();
    }
}
