/*
 * Toolbar for a shopping cart list that adds checkout and clear buttons plus a subtotal label and
 * price to the standard ToolbarView. The base options come from the control, with advanced search
 * only when it is searchable and the button is enabled, and sorting only when it is sortable and
 * server sort options are not always applied. Mode switches toggle the extra buttons: normal mode
 * shows checkout if the state callback allows it and hides clear, edit mode shows clear and hides
 * checkout, and no-items mode hides checkout. Clicks on the two cart buttons go to the action
 * listener, all others to the base class.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.ui.SnappiiContext;
import com.solrafen.snappii.ui.SnappiiResources;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;

public class ShoppingCartToolBarView extends ToolbarView {

    private final View toolbarView;
    private TextView subtotalPrice;
    private TextView subtotalLabel;
    private SystemButton toolbarPayButton;
    private SystemButton toolbarClearButton;
    private ShoppingCartActionListener actionListener;
    private ShoppingCartStateCallback stateCallback;
    private String currencySymbol;
    private AdvancedControl control;

    public ShoppingCartToolBarView(AdvancedControl control, View toolBarView, ShoppingCartStateCallback callback,
            ShoppingCartActionListener actionListener, String shareButtonCustomTitle) {
        super(toolBarView, callback, actionListener, control.isShowRefreshButton(), control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(),
                control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                shareButtonCustomTitle, control.getControlId());
        this.control = control;
        this.toolbarView = toolBarView;
        this.actionListener = actionListener;
        this.stateCallback = callback;
        init();
    }

    /**
     * Localizes the button and label texts with English fallbacks, styles both subtotal texts with
     * the control's custom font, and caches the currency symbol for setSubtotalPrice.
     */
    private void init() {
        Config config = SnappiiApplication.getConfig();
        // The toolbar's context must be a SnappiiContext or this cast throws.
        SnappiiResources snappiiResources = ((SnappiiContext) toolbarView.getContext()).getSnappiiResources();
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int style = StylingUtils.getStyleByName(control.getCustomFontStyle());
        // Used with COMPLEX_UNIT_PX below, so the value is applied as raw pixels with no further
        // scaling.
        float fontSize = snappiiResources.getFontSize(config.getInitTextSize());

        toolbarPayButton = toolbarView.findViewById(R.id.payToolbarButton);
        toolbarPayButton.setText(Utils.getLocalString("checkoutLabel", "Checkout"));
        toolbarPayButton.setOnClickListener(this);

        toolbarClearButton = toolbarView.findViewById(R.id.clearToolbarButton);
        toolbarClearButton.setText(Utils.getLocalString("clearButton", "Clear"));
        toolbarClearButton.setOnClickListener(this);

        subtotalLabel = toolbarView.findViewById(R.id.subtotalPriceLabel);
        subtotalLabel.setText(Utils.getLocalString("subtotalLabel", "Subtotal")
                .concat(":"));
        subtotalLabel.setTypeface(typeFace, style);
        subtotalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        subtotalPrice = toolbarView.findViewById(R.id.subtotalPrice);
        subtotalPrice.setTypeface(typeFace, style);
        subtotalPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        currencySymbol = SnappiiApplication.getConfig().getPaymentSettings().getCurrencySymbol();
    }

    @Override
    protected void applyNormalMode() {
        super.applyNormalMode();
        // Asked anew on every switch to normal mode, so checkout follows the current item count.
        toolbarSetPayVisible(stateCallback.isShowPay());
        toolbarSetClearVisible(false);
    }

    @Override
    protected void applyEditMode() {
        super.applyEditMode();
        toolbarSetClearVisible(true);
        toolbarSetPayVisible(false);
    }

    @Override
    protected void applyNoItemsMode() {
        // Clear visibility is left as the base mode set it.
        super.applyNoItemsMode();
        toolbarSetPayVisible(false);
    }

    private void toolbarSetPayVisible(boolean visible) {
        toolbarPayButton.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    private void toolbarSetClearVisible(boolean visible) {
        toolbarClearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSubtotalPrice(BigDecimal price) {
        // The formatted amount is appended right after the symbol with no space.
        subtotalPrice.setText(currencySymbol.concat(Utils.getCurrencyFromBigDecimal(price)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.payToolbarButton:
                actionListener.onPay();
                break;
            case R.id.clearToolbarButton:
                actionListener.onClear();
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Lets the toolbar ask its host whether checkout may show each time normal mode is applied.
     */
    public interface ShoppingCartStateCallback extends StateCallback {
        boolean isShowPay();
    }
    public interface ShoppingCartActionListener extends ActionListener {
        void onPay();
        void onClear();
    }
}
