package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;

import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCardInputValue;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Holds the value of a card input and shows it in the SCardInputView: the control's title, the
 * card number masked to its last four digits and the brand's icon. The select button offers the
 * user's saved cards (rows with "Number" and "Brand" fields, e.g. PaymentControl.getUserCards(),
 * read when the button is tapped).
 */
public class CardInputPresenter {

    private final CardInput control;
    /**
     * Read on each tap of the select button, so the list as it is then is offered.
     */
    private final List<DatasourceItem> savedCards;
    private SCardInputView view;
    private SCardInputValue value;

    public CardInputPresenter(CardInput control, List<DatasourceItem> savedCards) {
        this.control = control;
        this.savedCards = savedCards;
        // Starts empty; nothing is rendered until setValue, which needs the view.
        this.value = new SCardInputValue(control.getControlId());
    }

    public void setView(SCardInputView view) {
        this.view = view;
    }

    public SCardInputValue getValue() {
        return value;
    }

    /** Keeps a copy (an empty value for null) and shows it; the view must have been initialised. */
    public void setValue(SCardInputValue value) {
        // Rebinds the value to this control's id.
        this.value = value != null ? (SCardInputValue) value.clone(control.getControlId())
                : new SCardInputValue(control.getControlId());
        render();
    }

    private void render() {
        view.setHeader(control.getTitle());
        SCardInputValue.CreditCard card = value.getCreditCard();
        if (card != null && StringUtils.isNotEmpty(card.getNumber())) {
            // A stored brand wins; without one the brand is worked out from the number.
            String brand = card.getBrand() != null ? card.getBrand() : new CreditCardValidator().getType(card.getNumber());
            view.setCardNumber(mask(card.getNumber()))
                    .setCardBrand(brand)
                    .setSelectButtonName(Utils.getLocalString("changeButton", "Change"))
                    .setMode(SCardInputView.CardViewMode.VALUE_SELECTED);
        } else {
            view.setCardNumber(Utils.getLocalString("noneSelectedMessage", "None selected"))
                    .setCardBrand("Unknown")
                    .setSelectButtonName(Utils.getLocalString("selectButton", "Select"))
                    .setMode(SCardInputView.CardViewMode.NO_VALUE);
        }
        view.changeProgressbarVisibility(false);
    }

    /** "**** **** **** 1234" for a number of four digits or more. */
    static String mask(String number) {
        // Non-digits such as spaces and dashes go first; e.g. "4111-1111-1111-1234" gives "****
        // **** **** 1234", while "12" stays "12".
        String digits = number.replaceAll("\\D", "");
        return digits.length() < 4 ? digits : "**** **** **** " + digits.substring(digits.length() - 4);
    }

    /** Offers the saved cards; the one picked becomes the value (and the view's listener is told). */
    public void listInputClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                .setTitle(control.getTitle())
                .setNegativeButton(Utils.getLocalString("cancelButton"), null);
        // With no saved cards the dialog shows only a message and the cancel button.
        if (savedCards.isEmpty()) {
            builder.setMessage(Utils.getLocalString("noSavedCardsMessage", "No saved cards"));
        } else {
            String[] labels = new String[savedCards.size()];
            for (int i = 0; i < labels.length; i++) {
                // A row without a Number shows as an empty label.
                labels[i] = mask(StringUtils.defaultString(savedCards.get(i).getRawValues().get("Number")));
            }
            // The index which points into savedCards because labels was built from it in the same
            // order.
            builder.setItems(labels, (dialog, which) -> view.setValue(cardValue(savedCards.get(which))));
        }
        builder.show();
    }

    private SCardInputValue cardValue(DatasourceItem item) {
        SCardInputValue.CreditCard card = new SCardInputValue.CreditCard();
        String number = item.getRawValues().get("Number");
        card.setNumber(number);
        String brand = item.getRawValues().get("Brand");
        // As in render, a missing brand is worked out from the number.
        card.setBrand(brand != null ? brand : new CreditCardValidator().getType(number));
        SCardInputValue cardValue = new SCardInputValue(control.getControlId());
        cardValue.setCreditCard(card);
        cardValue.setDefault(false);
        return cardValue;
    }
}
