package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.payments.util.CreditCardValidator;
import com.solrafen.snappii.ui.adapters.FilteredChoiceListAdapter;
import com.solrafen.snappii.values.SCardInputValue;
import com.solrafen.snappii.values.SValue;

import org.junit.After;
import org.junit.Before;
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

    private InputTestApp app;
    private InputHostActivity host;

    @Before
    public void setUp() throws Exception {
        app = new InputTestApp();
        host = InputTestApp.host();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private static DatasourceItem card(String number) {
        Map<String, String> row = new HashMap<>();
        row.put("Number", number);
        return new DatasourceItem(7, number, row);
    }

    @Test
    public void aPickedSavedCardShowsMaskedWithItsBrand() {
        CardInput control = app.control("evidence-card");
        List<DatasourceItem> savedCards = new ArrayList<>(Arrays.asList(card("4111111111111111"), card("378282246310005")));
        CardInputPresenter presenter = new CardInputPresenter(control, savedCards);
        SCardInputView view = host.show(SCardInputView.createView(host, control, presenter).init(control));
        List<SValue> changes = new ArrayList<>();
        view.setSViewListener(new SViewListener() {
            public void onValueChanged(SValue value) { changes.add(value); }
            public boolean wantReceive() { return true; }
        });
        view.setValue(null);
        assertEquals(SCardInputView.CardViewMode.NO_VALUE, view.getMode());
        assertEquals("Payment card", ((TextView) view.findViewById(R.id.header_text)).getText().toString());

        view.findViewById(R.id.select_card_btn).performClick();
        ListView cards = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("**** **** **** 0005", cards.getAdapter().getItem(1));
        shadowOf(cards).performItemClick(1);
        InputTestApp.idle(0);

        assertEquals("378282246310005", view.getValue().getCreditCard().getNumber());
        assertEquals("**** **** **** 0005", ((TextView) view.findViewById(R.id.card_number_text)).getText().toString());
        assertEquals(R.drawable.card_american_express,
                shadowOf(((ImageView) view.findViewById(R.id.card_brand_image)).getDrawable()).getCreatedFromResId());
        assertEquals(SCardInputView.CardViewMode.VALUE_SELECTED, view.getMode());
        assertEquals(View.GONE, view.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(2, changes.size());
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
        FilteredChoiceListAdapter<String> adapter = new FilteredChoiceListAdapter<>(host, true,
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
        adapter.getView(1, null, new ListView(host)).performClick();
        assertEquals(new LinkedHashSet<>(Arrays.asList("Electrical", "Roof repair")), adapter.getCheckedItems());

        adapter.clearFilter();
        adapter.setNonFilteredItemCheck(2, false);
        assertEquals(Arrays.asList("list", "list", "Roof repair on", "list", "Electrical off"), events);

        FilteredChoiceListAdapter<String> single = new FilteredChoiceListAdapter<>(host, false,
                Arrays.asList("A", "B"), new LinkedHashSet<>(Collections.singleton("A")), byText);
        single.setNonFilteredItemCheck(1, true);
        assertEquals(Collections.singleton("B"), single.getCheckedItems());
    }
}
