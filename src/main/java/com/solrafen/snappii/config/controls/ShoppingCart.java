package com.solrafen.snappii.config.controls;

/**
 * The list of items the user is buying.
 */
public class ShoppingCart extends AdvancedControl {

    /**
     * Without the config flag the pay button stays hidden.
     */
    private boolean showPayButton;

    public boolean isShowPayButton() {
        return showPayButton;
    }
}
