package com.solrafen.snappii.ui.view.advanced;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.view.advanced.list.presenter.ShoppingCartPresenter;
import com.solrafen.snappii.ui.view.advanced.list.view.SShoppingCartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** LISTMAP-6/7: the cart over the local "Supplies" data source. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

    private ListTestApp app;
    private SShoppingCartView cart;

    @Before
    public void setUp() throws Exception {
        app = new ListTestApp();
        ListTestApp.add(3, "Item", "Nails", "Price", "2.50", "Quantity", "4");
        ListTestApp.add(3, "Item", "Saw", "Price", "1000", "Quantity", "");
        ListTestApp.add(3, "Item", "Tape", "Price", "0.25", "Quantity", "2");
        cart = new SShoppingCartView(ListTestApp.host());
        cart.setControl(app.<ShoppingCart>control("supplies-cart"), null, new TextCellFactory("Item"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private String text(int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    private static int rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setAllowSelectFromCache(false);
        return DataSourceManager.getInstance().selectSync(query).getItems().size();
    }

    @Test
    public void subtotalCountsAnEmptyQuantityOnceAndPayRecordsTheOrder() throws Exception {
        assertEquals("Subtotal:", text(R.id.subtotalPriceLabel));
        assertEquals("$1,010.50", text(R.id.subtotalPrice));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.payToolbarButton).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.clearToolbarButton).getVisibility());

        cart.findViewById(R.id.payToolbarButton).performClick();

        assertEquals(0, rows(3));
        assertEquals(1, rows(ShoppingCartPresenter.ORDERS_DATA_SOURCE));
        assertEquals("$0.00", text(R.id.subtotalPrice));
        assertEquals(View.GONE, cart.findViewById(R.id.payToolbarButton).getVisibility());
    }

    @Test
    public void clearInEditModeRemovesTheCheckedItems() throws Exception {
        cart.findViewById(R.id.editToolbarButton).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.clearToolbarButton).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.payToolbarButton).getVisibility());

        cart.onItemCheck(1, true);
        cart.findViewById(R.id.clearToolbarButton).performClick();

        List<DatasourceItem> left = cart.getPresenter().getItems();
        assertEquals(2, left.size());
        assertEquals(2, rows(3));
        assertEquals("$10.50", text(R.id.subtotalPrice));
    }
}
