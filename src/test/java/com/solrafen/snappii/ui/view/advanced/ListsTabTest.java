/*
 * Robolectric tests for the lists tab. Each test starts the local API server on a fresh temporary
 * folder and launches the tab activity. Rows are put into numbered data sources through add()
 * before open() switches to the tab, so the controls load those rows when their views are built.
 * The tests then drive the list, gallery, card list, shopping cart, cell button and offline
 * switch, and check what the views and the stored data show. Setup routes RxJava's io and
 * main-thread schedulers to the trampoline, so loads started by a click have finished by the next
 * assertion.
 */
package com.solrafen.snappii.ui.view.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.payments.PaymentService;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.DataPreloadManager;
import com.solrafen.snappii.ui.view.SOfflineButtonProgressView;
import com.solrafen.snappii.ui.view.SSimpleLabelView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.advanced.list.view.CardListCellViewHolder;
import com.solrafen.snappii.ui.view.advanced.list.view.CustomCellViewHolder;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGalleryView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.snappii.ui.view.advanced.list.view.SSubViewRefreshDecorator;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** LISTMAP-1..8, cell buttons and the offline-data switch: the sample app's "Lists" tab over rows added to its data sources. */
@RunWith(RobolectricTestRunner.class)
public class ListsTabTest {

    /**
     * Each test gets a new folder as the server's data root, so rows added in one test are not
     * seen by another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> controller;

    @Before
    public void start() throws Exception {
        // The server is started on that folder first, and then the activity is launched through
        // its controller.
        server = AppStart.startServer(data.getRoot());
        controller = AppStart.start();
        // These handlers are installed only after the app has started, so work scheduled during
        // startup still ran on the real schedulers.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void stop() {
        // Teardown destroys the activity before stopping the server, and resets both Rx plugin
        // handlers so the trampoline does not carry into later test classes.
        controller.pause().stop().destroy();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        server.stop();
    }

    /** Switches to the lists tab and finds the control's view there. */
    @SuppressWarnings("unchecked")
    private <V extends View> V open(String controlId) {
        // Idling the main looper after the tab change runs the posted work that builds the tab's
        // views, so the search below can find the control.
        controller.get().onTabChanged("tab-lists");
        shadowOf(Looper.getMainLooper()).idle();
        V view = (V) find(controller.get().getWindow().getDecorView(), controlId);
        // Fails with the control id as the message when no view in the window carries that id.
        assertNotNull(controlId, view);
        return view;
    }

    /**
     * Searches depth-first in pre-order and returns the first SView whose control id equals the
     * given one, or null if none does; the loop condition lets non-group views skip the loop.
     */
    private static View find(View view, String controlId) {
        if (view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <H extends RecyclerView.ViewHolder> H row(RecyclerView rows, int position) {
        // Twice: a layout that shows the last row loads the next page, which the second lays out.
        for (int i = 0; i < 2; i++) {
            // The 480 by 3000 exact size leaves room for a whole page of rows, so RecyclerView
            // binds a holder for each of them.
            rows.requestLayout();
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 3000);
        }
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the unchecked cast fails only where the caller uses the holder as the wrong type.
        @SuppressWarnings("unchecked") H holder = (H) rows.findViewHolderForAdapterPosition(position);
        return holder;
    }

    private static String text(CustomCellViewHolder cell, String controlId) {
        // cell.views maps a control id to its view inside the cell; the cast assumes that control
        // is a simple label.
        return ((SSimpleLabelView) cell.views.get(controlId)).getText();
    }

    private static List<String> names(SAdvancedListView list) {
        List<String> names = new ArrayList<>();
        // Reads the raw "Name" value of each presenter item in list order; an item stored without
        // that field gives null.
        for (DatasourceItem item : list.getPresenter().getItems()) {
            names.add(item.getRawValues().get("Name"));
        }
        return names;
    }

    private static int rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        // Turning the cache off makes selectSync count what the data source holds now, not a copy
        // kept from an earlier load.
        query.setAllowSelectFromCache(false);
        return DataSourceManager.getInstance().selectSync(query).getItems().size();
    }

    /** LISTMAP-2, 4, 8 and the paging row: cells of the first page, the next page, refresh, search, share, sort. */
    @Test
    public void listShowsRowsPageByPageAndItsToolbarActs() throws Exception {
        // Rows go in from P24 down to P01 and then one with an empty name, 25 rows in all, so the
        // order checked below comes from the list and not from insertion.
        for (int i = 24; i >= 1; i--) {
            add(1, "Name", String.format("P%02d", i), "Notes", "note");
        }
        add(1, "Name", "", "Notes", "no name");
        SAdvancedListView list = open("projects-list");
        RecyclerView rows = list.getRecyclerView();
        // The empty name is at position 0 and P01 at 1, so the list orders by name ascending with
        // the empty string first.
        assertEquals("", text(row(rows, 0), "projects-list-name"));
        assertEquals("P01", text(row(rows, 1), "projects-list-name"));

        // The whole first page is in view, so the next page loads.
        assertEquals(25, list.getAdapter().getItemCount());
        // Records the start position of each insert and removal, so the loading row can be traced
        // as "+25" and then "-25".
        List<String> events = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { events.add("+" + start); }
            @Override public void onItemRangeRemoved(int start, int count) { events.add("-" + start); }
        });
        // Asking twice gives only one loading row: the count goes from 25 to 26, and position 25
        // has view type 2.
        list.showPageLoading();
        list.showPageLoading();
        assertEquals(26, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(25));
        // Ending the load removes that row at the same position, which is what the first two
        // recorded events show.
        list.onDataLoaded();
        assertEquals(List.of("+25", "-25"), events.subList(0, 2));

        // P00 is added after the list has loaded, so only the refresh shows it; it sorts to
        // position 1, after the empty name.
        add(1, "Name", "P00");
        list.findViewById(R.id.refreshToolbarButton).performClick();
        assertEquals("P00", names(list).get(1));

        list.findViewById(R.id.searchToolbarButton).performClick();
        EditText search = list.findViewById(R.id.searchToolbarText);
        search.setText("p2");
        // Of the 25 names plus P00, only P20 to P24 match "p2", and they stay in ascending order.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("P20", "P21", "P22", "P23", "P24"), names(list));

        list.findViewById(R.id.shareToolbarButton).performClick();
        // Share starts a chooser; the intent inside EXTRA_INTENT carries the text of the filtered
        // rows, which includes P24.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("P24"));
        list.findViewById(R.id.sortToolbarButton).performClick();
        // The sort fragment is added through a posted transaction, so the looper has to run before
        // the "sort" tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getFragmentManager().findFragmentByTag("sort").isAdded());
    }

    /** LISTMAP-3, 4 and edit permissions: a tap selects the row; edit mode offers edit/delete on own rows only. */
    @Test
    public void tapSelectsTheRowAndEditModeFollowsOwnership() throws Exception {
        // The row "Theirs" is added as user 8 and "Mine" as user 7, and user 7 is still logged in
        // when the list opens, which sets ownership for the edit checks.
        SnappiiApplication.getInstance().setUserInfo(new UserLoginInfo(8));
        add(3, "Item", "Theirs");
        SnappiiApplication.getInstance().setUserInfo(new UserLoginInfo(7));
        DatasourceItem mine = add(3, "Item", "Mine");
        SAdvancedListView list = open("supplies-cart");
        RecyclerView rows = list.getRecyclerView();

        row(rows, 0).itemView.performClick();
        // A second tap at once is dropped.
        row(rows, 1).itemView.performClick();
        // Only the first tap counted: the selected value holds "Theirs", and selecting alone
        // leaves it in add mode.
        assertEquals("Theirs", list.getValue().getDatasourceItem().getRawValues().get("Item"));
        assertEquals(SFormValue.MODE_ADD, list.getValue().getMode());

        list.findViewById(R.id.editToolbarButton).performClick();
        // In edit mode the rows are laid out again, so the holders are fetched anew and show the
        // edit controls.
        View theirs = row(rows, 0).itemView;
        View own = row(rows, 1).itemView;
        // The own row shows its overlay and delete button, while the other user's row hides both
        // edit and delete.
        assertEquals(View.VISIBLE, own.findViewById(R.id.overlay).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.edit_button).getVisibility());
        assertEquals(View.GONE, theirs.findViewById(R.id.delete_button).getVisibility());

        own.findViewById(R.id.edit_button).performClick();
        assertEquals(SFormValue.MODE_EDIT, list.getValue().getMode());
        own.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog's positive button starts the delete, and idling the looper runs
        // its callbacks before the count is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only "Theirs" is left, and the current user may not delete it; the removed "Mine" item
        // object still passes the edit check.
        assertEquals(1, list.getPresenter().getCount());
        assertFalse(list.isAllowItemDelete(list.getPresenter().getItem(0)));
        assertTrue(list.isAllowItemEdit(mine));
    }

    /** LISTMAP-1: pulling the gallery down reloads it without the spinner; swipe is off until it closes. */
    @Test
    public void pullingTheGalleryDownReloadsIt() throws Exception {
        add(2, "Caption", "Roof", "Photo", "");
        SAdvancedGalleryView gallery = open("photos-gallery");
        // The pull-to-refresh decorator is the direct parent of the gallery surface.
        SSubViewRefreshDecorator pull = (SSubViewRefreshDecorator) gallery.findViewById(R.id.gallery_surface).getParent();
        assertEquals("Roof", text(row(recycler(gallery), 0), "photos-gallery-caption"));
        // With the gallery idle, a swipe is not denied.
        assertFalse(gallery.shouldDenySwipe(null));

        // "Wall" has no Photo field at all, unlike "Roof", which has an empty one.
        add(2, "Caption", "Wall");
        gallery.onOpen(pull);
        // The trampoline schedulers make the reload done by onOpen finish inside the call, so both
        // rows are counted at once, with swipe off and no spinner shown during the pull.
        assertEquals(2, gallery.getPresenter().getCount());
        assertFalse(pull.isSwipeEnabled());
        assertFalse(gallery.isProgressShown());
        gallery.onClose(pull);
        assertTrue(pull.isSwipeEnabled());
    }

    private static RecyclerView recycler(View view) {
        // Returns the first RecyclerView found depth-first in pre-order, or null.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** LISTMAP-5: a saved card shows its masked number and brand icon; an empty one stays empty, a short one whole. */
    @Test
    public void cardListMasksNumbersAndShowsBrands() throws Exception {
        // Three cards: a 16-digit number, an empty number and a 3-digit one, so all three masking
        // cases appear.
        add(12, "Number", "4111111111111111", "Brand", "Visa");
        add(12, "Number", "", "Brand", "");
        add(12, "Number", "123", "Brand", "Visa");
        SAdvancedListView cards = open("cards-list");
        Set<String> numbers = new HashSet<>();
        Set<String> brands = new HashSet<>();
        // Values are collected into sets because the test does not rely on the order of the cells.
        for (int i = 0; i < 3; i++) {
            CardListCellViewHolder cell = row(cards.getRecyclerView(), i);
            numbers.add(cell.formValue.getValueByControlId("cards-list-number").getTextValue());
            brands.add(((SImageValue) cell.formValue.getValueByControlId("cards-list-brand")).getPath());
        }
        // The 16-digit number keeps its last four digits after the mask, "123" is shorter than
        // four and is kept whole after the mask, and the empty number stays empty.
        assertEquals(Set.of("**** **** **** 1111", "", "**** **** **** 123"), numbers);
        assertTrue(brands.contains("drawable://" + R.drawable.card_visa));

        row(cards.getRecyclerView(), 0).itemView.performClick();
        assertNotNull(cards.getValue().getDatasourceItem());
    }

    /** LISTMAP-6, 7 and the subtotal: an empty quantity counts once; Pay is declined, unless the payment service accepts. */
    @Test
    public void cartSubtotalAndPay() throws Exception {
        // Nails come to 2.50 × 4 = 10.00, and Saw's empty quantity counts as 1, giving 1000;
        // together 1010.00, shown as "$1,010.00".
        add(3, "Item", "Nails", "Price", "2.50", "Quantity", "4");
        add(3, "Item", "Saw", "Price", "1000", "Quantity", "");
        SShoppingCartView cart = open("supplies-cart");
        assertEquals("Subtotal:", ((TextView) cart.findViewById(R.id.subtotalPriceLabel)).getText().toString());
        assertEquals("$1,010.00", ((TextView) cart.findViewById(R.id.subtotalPrice)).getText().toString());
        // Clear stays hidden outside edit mode.
        assertEquals(View.GONE, cart.findViewById(R.id.clearToolbarButton).getVisibility());

        cart.findViewById(R.id.payToolbarButton).performClick();
        assertEquals("The payment was not made", ShadowToast.getTextOfLatestToast());
        // A declined payment leaves both rows stored and both in the presenter.
        assertEquals(2, rows(3));
        assertEquals(2, cart.getPresenter().getCount());

        // Accepting exactly the subtotal, 1010, lets the next Pay go through; the stored rows are
        // then removed, the subtotal reads "$0.00" and Pay hides.
        PaymentService.of(controller.get()).acceptPayment(new BigDecimal("1010"));
        cart.findViewById(R.id.payToolbarButton).performClick();
        assertEquals(0, rows(3));
        assertEquals("$0.00", ((TextView) cart.findViewById(R.id.subtotalPrice)).getText().toString());
        assertEquals(View.GONE, cart.findViewById(R.id.payToolbarButton).getVisibility());
    }

    /** LISTMAP-7: in edit mode Clear shows instead of Pay and removes the checked items. */
    @Test
    public void cartClearRemovesCheckedItems() throws Exception {
        add(3, "Item", "Nails", "Price", "2.50", "Quantity", "4");
        add(3, "Item", "Saw", "Price", "1000", "Quantity", "");
        SShoppingCartView cart = open("supplies-cart");
        // Edit mode puts Clear in place of Pay.
        cart.findViewById(R.id.editToolbarButton).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.clearToolbarButton).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.payToolbarButton).getVisibility());

        CustomCellViewHolder saw = row(cart.getRecyclerView(), 1);
        assertEquals("Saw", text(saw, "supplies-cart-name"));
        // Tapping the overlay checks the Saw row for removal.
        saw.itemView.findViewById(R.id.overlay).performClick();
        cart.findViewById(R.id.clearToolbarButton).performClick();
        assertEquals(1, rows(3));
        // Only Nails remains, so the subtotal is 2.50 × 4 = "$10.00".
        assertEquals("$10.00", ((TextView) cart.findViewById(R.id.subtotalPrice)).getText().toString());
    }

    /** A cell's button runs its action on the cell's row: navigateTo opens its form on the row, which fills its fields. */
    @Test
    public void aCellButtonOpensItsFormOnTheRow() throws Exception {
        add(1, "Name", "Roof", "Photo", "/roof.jpg");
        SAdvancedListView list = open("projects-list");
        CustomCellViewHolder cell = row(list.getRecyclerView(), 0);
        ((ViewGroup) cell.views.get("projects-list-site")).getChildAt(1).performClick();
        // The button is child 1 of the site group in the cell; idling lets the form it opens
        // become the current value.
        shadowOf(Looper.getMainLooper()).idle();
        SFormValue opened = SnappiiApplication.getFormManager().getCurrentValue();
        assertEquals("site-form", opened.getControlId());
        assertEquals("Roof", opened.getDatasourceItem().getRawValues().get("Name"));
        // The photo field is filled after the form opens, so the test polls until it holds
        // "/roof.jpg".
        ContentApp.waitFor(() -> opened.getValueByControlId("site-photo") instanceof SImageValue
                && "/roof.jpg".equals(((SImageValue) opened.getValueByControlId("site-photo")).getPath()));
    }

    /** The offline-data switch turns offline data on and shows the preload running, then over. */
    @Test
    public void offlineSwitchPreloadsTheDataAndShowsItsProgress() throws Exception {
        SOfflineButtonProgressView offline = open("lists-offline");
        // Child 1 of the offline view is the progress view and child 2 its check box.
        View progress = offline.getChildAt(1);
        CheckBox box = (CheckBox) offline.getChildAt(2);
        box.performClick();
        assertTrue(DataPreloadManager.getInstance().isOffline());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the preload runs, the progress shows and the box is disabled, so it cannot be
        // switched again mid-load.
        assertFalse(box.isEnabled());
        ContentApp.waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(box.isChecked() && box.isEnabled());
        // Switching back off ends offline mode and unchecks the box, with no preload to wait for.
        box.performClick();
        assertFalse(DataPreloadManager.getInstance().isOffline());
        assertFalse(box.isChecked());
    }

    /** Adds a row of field/value pairs to a data source. */
    private static DatasourceItem add(int dataSourceId, String... fieldsAndValues) throws Exception {
        Map<String, String> row = new HashMap<>();
        // Reads the arguments as field and value pairs; an odd count throws on the last field, and
        // a repeated field keeps its last value.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // The stored item is returned, so a test can later check rights on that row.
        return DataSourceManager.getInstance().add(dataSourceId, row);
    }
}
