/*
 * Advanced list view for a shopping cart control. It builds a toolbar from a subtotal row, the
 * standard list toolbar and the cart buttons, wraps it in a ShoppingCartToolBarView, and forwards
 * pay and clear actions to its presenter. Its getters cast the control to ShoppingCart and the
 * presenter to ShoppingCartPresenter without checks.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.ui.view.advanced.list.presenter.ShoppingCartPresenter;

public class SShoppingCartView extends SAdvancedListView implements ShoppingCartToolBarView.ShoppingCartActionListener,
        ShoppingCartToolBarView.ShoppingCartStateCallback {

    public SShoppingCartView(Context context) {
        super(context);
    }


    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        // Nesting: list_toolbar is inflated into the subtotal row, the cart buttons into its
        // buttonsContainer, and the subtotal row is returned as the root.
        LinearLayout toolbarHost = (LinearLayout) inflater.inflate(R.layout.shopping_cart_subtotal_row, null, false);
        inflater.inflate(R.layout.shopping_cart_toolbar,
                (ViewGroup) ((LinearLayout) inflater.inflate(R.layout.list_toolbar,
                        toolbarHost, true)).findViewById(R.id.buttonsContainer), true);
        // This view is passed as both the state callback and the action listener.
        toolbarView = new ShoppingCartToolBarView(getAdvancedControl(), toolbarHost, this, this,
                getShareButtonCustomTitle());
        return toolbarHost;
    }

    public ShoppingCart getShoppingCart() {
        return (ShoppingCart) getAdvancedControl();
    }
    
    protected ShoppingCartPresenter getShoppingCartPresenter() {
        return (ShoppingCartPresenter) super.getPresenter();
    }

    @Override
    public void onPay() {
        getShoppingCartPresenter().makePayment();

    }

    @Override
    public void onClear() {
        getShoppingCartPresenter().deleteItems();
    }

    @Override
    public boolean isShowPay() {
        // With no adapter or an empty one, the pay button stays hidden whatever the control
        // setting.
        return getAdapter() != null && getAdapter().getItemCount() > 0 && getShoppingCart().isShowPayButton();
    }
}
