package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardAndChoiceInputsTest {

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
        SCardInputView view = (SCardInputView) new SViewFactory(app.screen, null).createView(config.getControlById("pay-card"));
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
        assertEquals("Discover", validator.getType("6011000000000004"));
        assertEquals("JCB", validator.getType("3530111333300000"));
        assertEquals("Diners Club", validator.getType("30569309025904"));
        assertEquals("Unknown", validator.getType(null));
    }

    @Test
    public void aChoiceListFiltersByLabelAndChecksByKeyInWholeListPositions() {
        FilteredChoiceListAdapter.ChooseItemTransformer<String> byText = new FilteredChoiceListAdapter.ChooseItemTransformer<String>() {
            public String getLabel(String item) { return item; }
            public Set<String> getLabels(Set<String> items) { return items; }
            public String getKey(String item) { return item; }
            public Set<String> getKeys(Set<String> items) { return items; }
        };
        FilteredChoiceListAdapter<String> adapter = new FilteredChoiceListAdapter<>(app.screen, true,
                Arrays.asList("Roofing", "Plumbing", "Electrical", "Roof repair"), null, byText);
        List<String> events = new ArrayList<>();
        adapter.setChoicesListener(new FilteredChoiceListAdapter.ChoicesListener<String>() {
            public void itemCheckedChanged(FilteredChoiceListAdapter<String> a, int position, boolean checked) {
                events.add(a.getNotFilteredItem(position) + (checked ? " on" : " off"));
            }
            public void choicesListChanged(FilteredChoiceListAdapter<String> a) { events.add("list"); }
        });
        adapter.setCheckedKeys(new LinkedHashSet<>(Collections.singleton("Electrical")));

        adapter.filter("roof");
        assertEquals(2, adapter.getCount());
        assertEquals("Roof repair", adapter.getItem(1));
        assertEquals(3, adapter.getItemId(1));
        adapter.getView(1, null, new ListView(app.screen)).performClick();
        assertEquals(new LinkedHashSet<>(Arrays.asList("Electrical", "Roof repair")), adapter.getCheckedItems());

        adapter.clearFilter();
        adapter.setNonFilteredItemCheck(2, false);
        assertEquals(Arrays.asList("list", "list", "Roof repair on", "list", "Electrical off"), events);

        FilteredChoiceListAdapter<String> single = new FilteredChoiceListAdapter<>(app.screen, false,
                Arrays.asList("A", "B"), new LinkedHashSet<>(Collections.singleton("A")), byText);
        single.setNonFilteredItemCheck(1, true);
        assertEquals(Collections.singleton("B"), single.getCheckedItems());
    }
}
