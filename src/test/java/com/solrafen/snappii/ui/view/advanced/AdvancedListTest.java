package com.solrafen.snappii.ui.view.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewAdapterImpl;
import com.solrafen.snappii.ui.view.advanced.list.view.CellViewState;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** LISTMAP-2/3/4/8: an advanced list over the local "Projects" data source. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedListTest {

    private ListTestApp app;
    private ListHostActivity host;

    @Before
    public void setUp() throws Exception {
        app = new ListTestApp();
        host = ListTestApp.host();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private SAdvancedListView list() {
        SAdvancedListView view = new SAdvancedListView(host);
        view.setControl(app.<AdvancedControl>control("projects-list"), null, new TextCellFactory("Name"));
        host.show(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static List<String> shown(SAdvancedListView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getPresenter().getCount(); i++) {
            names.add(view.getPresenter().getItem(i).getRawValues().get("Name"));
        }
        return names;
    }

    private static View button(SAdvancedListView view, int id) {
        return view.findViewById(id);
    }

    @Test
    public void listShowsSortedPagesRefreshesAndSearches() throws Exception {
        for (int i = 24; i >= 1; i--) {
            ListTestApp.add(1, "Name", String.format("P%02d", i), "Notes", i == 3 ? "" : "note");
        }
        ListTestApp.add(1, "Name", "", "Notes", "no name");
        SAdvancedListView view = list();

        assertEquals(20, view.getAdapter().getItemCount());
        assertEquals("", shown(view).get(0));
        assertEquals("P01", shown(view).get(1));
        assertFalse(view.isProgressShown());
        assertEquals(View.VISIBLE, button(view, R.id.refreshToolbarButton).getVisibility());
        assertEquals(View.VISIBLE, button(view, R.id.sortToolbarButton).getVisibility());
        assertEquals(View.GONE, button(view, R.id.advancedSearchToolbarButton).getVisibility());

        view.getPresenter().loadNextPage();
        assertEquals(25, view.getAdapter().getItemCount());

        ListTestApp.add(1, "Name", "P00");
        button(view, R.id.refreshToolbarButton).performClick();
        assertEquals("P00", shown(view).get(1));

        List<String> searches = new ArrayList<>();
        view.setSearchListener((query, column) -> searches.add(query));
        button(view, R.id.searchToolbarButton).performClick();
        EditText search = view.findViewById(R.id.searchToolbarText);
        search.setText("p2");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("p2"), searches);
        assertEquals(List.of("P20", "P21", "P22", "P23", "P24"), shown(view));
    }

    @Test
    public void tappedRowBecomesTheValueAndShareSendsTheRows() throws Exception {
        ListTestApp.add(1, "Name", "Bridge");
        ListTestApp.add(1, "Name", "Tower");
        SAdvancedListView view = list();
        List<SValue> changes = new ArrayList<>();
        view.setSViewListener(new SViewListener() {
            @Override public void onValueChanged(SValue value) { changes.add(value); }
            @Override public boolean wantReceive() { return true; }
        });
        RecyclerView rows = view.getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 700);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A second tap at once is dropped.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(1, changes.size());
        assertEquals("Tower", ((SFormValue) changes.get(0)).getDatasourceItem().getRawValues().get("Name"));
        assertSame(changes.get(0), view.getValue());

        button(view, R.id.shareToolbarButton).performClick();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Tower"));

        button(view, R.id.sortToolbarButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getFragmentManager().findFragmentByTag("sort").isAdded());
    }

    @Test
    public void editModeLetsOwnersDeleteAfterConfirmation() throws Exception {
        app.user = new UserLoginInfo(7);
        DatasourceItem mine = ListTestApp.add(1, "Name", "Mine");
        app.user = new UserLoginInfo(8);
        ListTestApp.add(1, "Name", "Theirs");
        app.user = new UserLoginInfo(7);
        SAdvancedListView view = list();
        List<Object> invalidated = new ArrayList<>();
        view.setInvalidateListener(invalidated::add);

        assertTrue(view.isAllowItemEdit(mine));
        assertFalse(view.isAllowItemDelete(view.getPresenter().getItem(1)));
        button(view, R.id.editToolbarButton).performClick();
        assertEquals(View.GONE, button(view, R.id.refreshToolbarButton).getVisibility());
        RecyclerView rows = view.getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 700);
        TextCellFactory.Holder holder = (TextCellFactory.Holder) rows.findViewHolderForAdapterPosition(1);
        assertEquals(CellViewState.EDIT, holder.state);
        assertFalse(holder.canEdit);

        view.onItemDelete(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("Theirs"), shown(view));
        assertEquals(List.of(mine), invalidated);
        view.refresh();
        assertEquals(List.of("Theirs"), shown(view));
    }

    @Test
    public void pagingRowIsInsertedAndRemovedAtTheEnd() throws Exception {
        ListTestApp.add(1, "Name", "A");
        ListTestApp.add(1, "Name", "B");
        CellViewAdapterImpl adapter = (CellViewAdapterImpl) list().getAdapter();
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) { events.add("+" + start); }
            @Override public void onItemRangeRemoved(int start, int count) { events.add("-" + start); }
        });
        adapter.showProgressView();
        adapter.showProgressView();
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(2));
        adapter.removeProgressView();
        assertEquals(List.of("+2", "-2"), events);
    }
}
