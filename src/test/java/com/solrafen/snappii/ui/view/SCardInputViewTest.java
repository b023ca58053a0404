/*
 * Tests the payment card field, in two parts: its empty state on the sample form, and picking one
 * of the user's saved cards on a newly pushed form. A separate test checks how CreditCardValidator
 * names a brand from a number.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.payments.PaymentService;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SCardInputViewTest {

    @Rule
    public InputApp app = new InputApp();

    @Test
    public void aCardFieldOffersThePaymentsSavedCardsAndShowsThePickedOneMaskedWithItsBrand() {
        // The field starts with no card and shows its control's header.
        SCardInputView report = app.field("evidence-card");
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, report.getMode());
        assertEquals("Payment card", ((TextView) report.findViewById(R.id.header_text)).getText().toString());

        // User id 7 matches the id the cards are saved under, so the picker lists them.
        SnappiiApplication.getInstance().setUserInfo(new UserLoginInfo(7));
        PaymentService.of(app.main).addCard(7, "4111111111111111", "Visa");
        PaymentService.of(app.main).addCard(7, "378282246310005", "American Express");
        // Settling after the push lets the new form show before its pay-card field is looked up.
        SnappiiApplication.getFormManager().pushForm(new SFormValue("pay-form"));
        InputApp.settle();
        SCardInputView view = app.field("pay-card");
        view.findViewById(R.id.select_card_btn).performClick();
        ListView cards = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 1 is the second saved card; only its last four digits show, so 378282246310005
        // becomes four starred groups ending 0005.
        assertEquals("**** **** **** 0005", cards.getAdapter().getItem(1));
        shadowOf(cards).performItemClick(1);
        InputApp.idle(0);

        // The value keeps the full number while the text shows the mask.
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
        // Spaces are accepted, 2221 counts as MasterCard like 55, 34 gives American Express and
        // null gives Unknown.
        assertEquals("Visa", validator.getType("4111 1111 1111 1111"));
        assertEquals("MasterCard", validator.getType("5500000000000004"));
        assertEquals("MasterCard", validator.getType("2221000000000009"));
        assertEquals("American Express", validator.getType("340000000000009"));
        assertEquals("Unknown", validator.getType(null));
    }
}
