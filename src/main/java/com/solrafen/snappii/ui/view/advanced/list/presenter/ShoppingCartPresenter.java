package com.solrafen.snappii.ui.view.advanced.list.presenter;

import com.google.gson.Gson;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.advanced.list.view.ShoppingCartToolBarView;
import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Presenter of a shopping cart: keeps the toolbar's subtotal (sum of price times quantity, an
 * empty quantity counting as 1), records the order on payment and clears items.
 */
public class ShoppingCartPresenter extends AdvancedListPresenter {

    public static final String PRICE_FIELD = "Price";
    public static final String QUANTITY_FIELD = "Quantity";
    /** The local data source that keeps saved reports and orders. */
    public static final int ORDERS_DATA_SOURCE = -1;

    private final ShoppingCartToolBarView toolbar;

    public ShoppingCartPresenter(ShoppingCart control, DatasourceItem parentItem, ListView view,
                                 ShoppingCartToolBarView toolbar) {
        super(control, parentItem, view);
        this.toolbar = toolbar;
    }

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
        return text == null || text.trim().isEmpty() ? empty : new BigDecimal(text.trim());
    }

    @Override
    protected void onItemsLoaded() {
        toolbar.setSubtotalPrice(getSubtotal());
    }

    /** Records the cart's items and subtotal as an order, then empties the cart. */
    public void makePayment() {
        try {
            Map<String, String> order = new HashMap<>();
            List<Map<String, String>> rows = new ArrayList<>();
            for (DatasourceItem item : getItems()) {
                rows.add(item.getRawValues());
            }
            order.put("controlId", control.getControlId());
            order.put("items", new Gson().toJson(rows));
            order.put("subtotal", Utils.getCurrencyFromBigDecimal(getSubtotal()));
            DataSourceManager.getInstance().add(ORDERS_DATA_SOURCE, order);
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

    private void removeAll(List<DatasourceItem> items) throws Exception {
        for (DatasourceItem item : items) {
            deleteItem(item);
        }
        view.onDataLoaded();
    }
}
