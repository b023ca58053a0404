package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.payments.util.CreditCardValidator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SCardInputViewTest {

    @Rule
    public InputApp app = new InputApp();

    private static DatasourceItem card(String number) {
        Map<String, String> row = new HashMap<>();
        row.put("Number", number);
        return new DatasourceItem(7, number, row);
    }

    @Test
    public void aCardFieldOffersThePaymentsSavedCardsAndShowsThePickedOneMaskedWithItsBrand() {
        SCardInputView report = app.field("evidence-card");
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, report.getMode());
        assertEquals("Payment card", ((TextView) report.findViewById(R.id.header_text)).getText().toString());

        Config config = SnappiiApplication.getConfig();
        ((PaymentControl) config.getControlById("pay-form")).getUserCards()
                .addAll(Arrays.asList(card("4111111111111111"), card("378282246310005")));
        SCardInputView view = (SCardInputView) new SViewFactory(app.main, null).createView(config.getControlById("pay-card"));
        view.setValue(null);
        view.findViewById(R.id.select_card_btn).performClick();
        ListView cards = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("**** **** **** 0005", cards.getAdapter().getItem(1));
        shadowOf(cards).performItemClick(1);
        InputApp.idle(0);

        assertEquals("378282246310005", view.getValue().getCreditCard().getNumber());
        assertEquals("**** **** **** 0005", ((TextView) view.findViewById(R.id.card_number_text)).getText().toString());
        assertEquals(R.drawable.card_american_express,
                shadowOf(((ImageView) view.findViewById(R.id.card_brand_image)).getDrawable()).getCreatedFromResId());
        assertEquals(SCardInputView.CardViewMode.VALUE_SELECTED, view.getMode());
        assertEquals(View.GONE, view.findViewById(R.id.loading_bar).getVisibility());
    }

    @Test
    public void cardBrandsComeFromTheNumbersPrefix() {
        CreditCardValidator validator = new CreditCardValidator();
        assertEquals("Visa", validator.getType("4111 1111 1111 1111"));
        assertEquals("MasterCard", validator.getType("5500000000000004"));
        assertEquals("MasterCard", validator.getType("2221000000000009"));
        assertEquals("American Express", validator.getType("340000000000009"));
        assertEquals("Unknown", validator.getType(null));
    }
}
