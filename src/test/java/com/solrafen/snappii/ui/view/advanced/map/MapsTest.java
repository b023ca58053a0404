/*
 * Tests the sites map control, fed from data source 4 on the maps tab. Assertions read what
 * PlayServicesMap records: pins, markers, circles, polylines, camera calls and properties. The
 * static helpers add, give, open, fits and find are also used by GeotrackingMapTest. give switches
 * the tab, finds the AdvancedMapView with the given control id and passes the map to its
 * SMapViewContainer through onMapReady. open then waits for the first camera fit, which marks the
 * end of the first load. The schedulers are not replaced here, so loads run off the main thread
 * and the tests poll with waitFor.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import static com.solrafen.snappii.ContentApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.util.concurrent.Uninterruptibles;
import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.SEditTextView;
import com.solrafen.snappii.ui.view.STextInputView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.InputHistoryManager;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;

/** LISTMAP-9..15: the sites map of the sample app's "Maps" tab, on the map Play services would give. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> controller;
    /**
     * Set by the private open(), together with map, for the tests that use button().
     */
    private AdvancedMapView view;
    private PlayServicesMap map;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer(data.getRoot());
        controller = AppStart.start();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // Tests here install Rx error and schedule handlers, so these are cleared after each test.
        RxJavaPlugins.reset();
        server.stop();
    }

    /**
     * Pairs the arguments as field and value, as in the lists test, but without returning the
     * stored item.
     */
    static void add(int dataSourceId, String... fields) throws Exception {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            row.put(fields[i], fields[i + 1]);
        }
        DataSourceManager.getInstance().add(dataSourceId, row);
    }

    /** Opens the Maps tab and gives the control's map its Google map; waits for the first pins. */
    static PlayServicesMap open(TabBottomAppActivity activity, AdvancedMapView[] view, String controlId) throws Exception {
        PlayServicesMap map = give(activity, view, controlId);
        // The camera is fitted once per load, so a first fit means the first pins are on the map.
        waitFor(() -> fits(map) == 1);
        return map;
    }

    static PlayServicesMap give(TabBottomAppActivity activity, AdvancedMapView[] view, String controlId) {
        new TabChanger().changeTab("tab-maps", activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The array carries the found view back to the caller, since the method returns the map.
        view[0] = find(activity.getWindow().getDecorView(), AdvancedMapView.class, controlId);
        PlayServicesMap map = new PlayServicesMap();
        // Handing the map to the container is what starts the control's first load onto it.
        find(view[0], SMapViewContainer.class, null).onMapReady(map.map);
        return map;
    }

    private PlayServicesMap open() throws Exception {
        AdvancedMapView[] found = new AdvancedMapView[1];
        map = open(controller.get(), found, "sites-map");
        view = found[0];
        return map;
    }

    /** How many times the camera was fitted to the pins, once per load. */
    static long fits(PlayServicesMap map) {
        // Counts every camera call whose name starts with "newLatLngBounds", including the
        // WithSize form.
        return map.camera.stream().filter(c -> c.startsWith("newLatLngBounds")).count();
    }

    static <T extends View> T find(View view, Class<T> type, String controlId) {
        // With a non-null control id the view is cast to AdvancedMapView, so callers searching for
        // other types pass null.
        if (type.isInstance(view) && (controlId == null || controlId.equals(((AdvancedMapView) view).getControlId()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View button(int id) {
        // Looks only inside the map view opened by open().
        return view.findViewById(id);
    }

    private static SFormValue shownForm() {
        return SnappiiApplication.getFormManager().getCurrentValue();
    }

    @Test
    public void mapShowsAPinPerLocatedSiteAndFitsTheCameraToThem() throws Exception {
        add(4, "Site", "North", "Location", "40.5, -74.25");
        add(4, "Site", "South", "Location", "39.5, -75");
        // "Nowhere" has an empty location and "Bad" one that is not coordinates, so neither gets a
        // pin; the data source 1 row never reaches this map.
        add(4, "Site", "Nowhere", "Location", "");
        add(4, "Site", "Bad", "Location", "north");
        add(1, "Name", "Project", "Location", "10, 10");
        open();

        assertEquals(Arrays.asList(new LatLng(40.5, -74.25), new LatLng(39.5, -75)), map.pins());
        // No fix yet: the fallback camera, and no own-position dot at 0,0 stretching the fit.
        assertEquals("newLatLngZoom[lat/lng: (48.35,31.16), 5.5]", map.camera.get(0));
        // The bounds run exactly from the southern and western values to the northern and eastern
        // ones of the two pins.
        assertTrue(map.camera.get(1).startsWith(
                "newLatLngBoundsWithSize[LatLngBounds{southwest=lat/lng: (39.5,-75.0), northeast=lat/lng: (40.5,-74.25)}"));
    }

    @Test
    public void emptySitesShowTheEmptyMessage() throws Exception {
        // give, not open, because with no rows there may be no camera fit to wait for; the empty
        // message comes as a toast.
        PlayServicesMap map = give(controller.get(), new AdvancedMapView[1], "sites-map");
        waitFor(() -> "No sites yet".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.pins().isEmpty());
    }

    /** The popup also holds a formula field without a view; a site without a name shows none. */
    @Test
    public void tappedPinShowsItsSiteInThePopupWhichOpensTheDetailForm() throws Exception {
        add(4, "Site", "North", "Location", "40.5, -74.25");
        // A site row with a location but no Site name.
        add(4, "Location", "40, -73");
        ((AdvancedMapControl) SnappiiApplication.getConfig().getControlById("sites-map")).getAnnotationControls()
                .add(Config.createGson().fromJson("{\"controlId\": \"sites-map-code\", \"formula\": \"[sites-map-name]\"}", Control.class));
        // The formula control is added to the map's annotation controls before the map opens, so
        // the popup is built with it.
        open();
        SMapViewContainer container = find(view, SMapViewContainer.class, null);
        View popup = container.getChildAt(1);

        // onMarkerClick returns true, so the tap is handled by the control.
        assertTrue(container.onMarkerClick(map.markers.get(0).marker()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("North", find(popup, STextInputView.class, null).getValue().getTextValue());
        container.onMarkerClick(map.markers.get(1).marker());
        // The unnamed site shows an empty name in the same popup.
        assertEquals("", find(popup, STextInputView.class, null).getValue().getTextValue());
        assertEquals(100, ((FrameLayout.LayoutParams) popup.getLayoutParams()).topMargin);
        // A tap on the map itself hides the popup.
        container.onMapClick(new LatLng(0, 0));
        assertEquals(View.GONE, popup.getVisibility());

        AdvancedMapView.State state = (AdvancedMapView.State) view.getState();
        assertEquals(3f, state.zoom, 0);
        // The saved state carries zoom 3, and loading it moves the camera through
        // newCameraPosition to target (1,2) at zoom 3.
        view.loadState(state);
        assertTrue(map.camera.get(map.camera.size() - 1).matches("newCameraPosition.*target=lat/lng: \\(1.0,2.0\\), zoom=3.0.*"));

        container.onMarkerClick(map.markers.get(0).marker());
        // Tapping the popup opens the detail form on the selected row.
        popup.performClick();
        assertEquals("site-form", shownForm().getControlId());
        assertEquals("North", shownForm().getDatasourceItem().getRawValues().get("Site"));
    }

    @Test
    public void ownerEditsAndDeletesOwnSitesOnly() throws Exception {
        // South is added before logging in, so only North and East belong to the logged-in owner.
        add(4, "Site", "South", "Location", "39.5, -75");
        ContentApp.logIn("owner@example.com");
        add(4, "Site", "North", "Location", "40.5, -74.25");
        add(4, "Site", "East", "Location", "40, -73");
        open();
        SMapViewContainer container = find(view, SMapViewContainer.class, null);
        assertEquals(View.GONE, button(R.id.toolbar_wrapper).getVisibility());
        button(R.id.expand_to_full_screen_button).performClick();
        assertEquals(View.VISIBLE, button(R.id.toolbar_wrapper).getVisibility());
        assertEquals(View.VISIBLE, button(R.id.delete).getVisibility());
        // With no pin selected, edit and delete are shown in full screen but stay disabled.
        assertFalse(button(R.id.btn_edit).isEnabled());
        assertFalse(button(R.id.delete).isEnabled());

        container.onMarkerClick(map.markers.get(0).marker());
        // South is not the owner's, so both stay disabled; North is, so both turn on.
        assertFalse(button(R.id.btn_edit).isEnabled() || button(R.id.delete).isEnabled());
        container.onMarkerClick(map.markers.get(1).marker());
        assertTrue(button(R.id.btn_edit).isEnabled() && button(R.id.delete).isEnabled());

        button(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming the delete, North's pin is gone, and two rows are still stored.
        assertEquals(Arrays.asList(new LatLng(39.5, -75), new LatLng(40, -73)), map.pins());
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(4);
        assertEquals(2, ContentApp.selectSync(query).size());

        container.onMarkerClick(map.markers.get(2).marker());
        // Marker 2 is East's pin; edit opens the site form in mode 2 on that row.
        button(R.id.btn_edit).performClick();
        assertEquals("site-form", shownForm().getControlId());
        assertEquals(2, shownForm().getMode());
        // The primary key is kept to show later that saving updated this row and did not add a new
        // one.
        String east = shownForm().getDatasourceItem().getPrimaryKey();

        // The form shows the row; a changed value is saved into that row.
        shadowOf(Looper.getMainLooper()).idle();
        FormFragment edit = (FormFragment) controller.get().getFragmentManager().findFragmentByTag("mainFragment");
        // The form's views are built after it opens, so the test polls until the text input
        // exists.
        waitFor(() -> find(edit.getView(), STextInputView.class, null) != null);
        STextInputView site = find(edit.getView(), STextInputView.class, null);
        assertEquals("site-name", site.getControlId());
        assertEquals("East", site.getValue().getTextValue());
        FormView form = edit.getView().findViewById(R.id.form_view);
        assertEquals(-73, ((SLocationValue) form.getValue().getValueByControlId("site-location")).getLongitude(), 0);
        find(site, EditText.class, null).setText("East gate");
        // Running the looper 800 ms ahead lets the delayed work after the text change finish
        // before the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        RoboMenu menu = new RoboMenu(controller.get());
        edit.onPrepareOptionsMenu(menu);
        // Menu item 103 is chosen from the menu prepared by the fragment, and the row is then
        // saved.
        edit.onOptionsItemSelected(menu.findItem(103));
        waitFor(() -> ContentApp.selectSync(query).stream().anyMatch(row -> row.getRawValues().get("Site").equals("East gate")));
        List<DatasourceItem> rows = ContentApp.selectSync(query);
        assertEquals(2, rows.size());
        // The same primary key and the unchanged location show that only the site name changed in
        // the stored row.
        assertEquals(east, rows.get(1).getPrimaryKey());
        assertEquals("40, -73", rows.get(1).getRawValues().get("Location"));
    }

    @Test
    public void refreshSearchesShareAndAdd() throws Exception {
        add(4, "Site", "North", "Location", "40.5, -74.25");
        add(4, "Site", "South", "Location", "39.5, -75");
        open();
        button(R.id.expand_to_full_screen_button).performClick();

        // West is added after the load, so only the refresh shows it; that refresh is the second
        // camera fit.
        add(4, "Site", "West", "Location", "40, -76");
        button(R.id.refresh).performClick();
        waitFor(() -> fits(map) == 2);
        assertEquals(3, map.pins().size());

        ViewGroup searchBar = view.findViewById(R.id.simpleSearchToolbar);
        find(searchBar, SEditTextView.class, null).setText("nor");
        searchBar.getChildAt(1).performClick();
        waitFor(() -> fits(map) == 3);
        assertEquals(Arrays.asList(new LatLng(40.5, -74.25)), map.pins());
        // A simple search keeps "nor" in the input history under the map's control id.
        assertEquals(Arrays.asList("nor"), InputHistoryManager.getHistory("sites-map"));

        button(R.id.btn_advanced_search).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText site = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // The advanced search dialog has one field per searchable column, here hinted "Site".
        assertEquals("Site", site.getHint().toString());
        site.setText("sou");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each finished search fits the camera once more, so the fourth fit marks this result.
        waitFor(() -> fits(map) == 4);
        assertEquals(Arrays.asList(new LatLng(39.5, -75)), map.pins());

        button(R.id.bottom_menu_button).performClick();
        assertEquals(View.VISIBLE, button(R.id.bottom_menu).getVisibility());
        button(R.id.share_button).performClick();
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Share sends an image of the map as a content URI.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        button(R.id.btn_add).performClick();
        assertEquals("site-form", shownForm().getControlId());
        // Add opens the site form in mode 1 on a new row of data source 4.
        assertEquals(1, shownForm().getMode());
        assertEquals(4, shownForm().getDatasourceItem().getDataSourceId());
    }

    @Test
    public void mapViewButtonPutsTheChosenTypeOnTheMap() throws Exception {
        add(4, "Site", "North", "Location", "40.5, -74.25");
        open();
        button(R.id.bottom_menu_button).performClick();
        button(R.id.view_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The map type dialog checks the current type, at first item 0.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        assertEquals("Satellite", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.props.get("mapType"));
        button(R.id.view_button).performClick();
        // Reopening the dialog checks the type chosen before.
        assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void aSearchReplacingARunningOneEndsQuietlyAndShowsItsRows() throws Exception {
        add(4, "Site", "North", "Location", "40.5, -74.25");
        add(4, "Site", "South", "Location", "39.5, -75");
        open();
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // Errors RxJava cannot deliver to a subscriber are routed to this handler, so the test can
        // check that none occur.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        // The second search starts while the first one waits for the processor, which answers after.
        CountDownLatch asking = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Work scheduled on the main thread runs unchanged; any other work first signals asking,
        // then blocks until answer is released.
        RxJavaPlugins.setScheduleHandler(run -> Looper.getMainLooper().isCurrentThread() ? run : () -> {
            asking.countDown();
            Uninterruptibles.awaitUninterruptibly(answer);
            run.run();
        });
        ViewGroup searchBar = view.findViewById(R.id.simpleSearchToolbar);
        SEditTextView field = find(searchBar, SEditTextView.class, null);
        field.setText("nor");
        searchBar.getChildAt(1).performClick();
        field.setText("sou");
        // The first search is now blocked in its worker when the second one starts.
        assertTrue(asking.await(5, TimeUnit.SECONDS));
        searchBar.getChildAt(1).performClick();
        answer.countDown();
        // Only one fit follows the one from open, so only the second search's rows reach the map:
        // South's pin alone, with no errors routed to the handler.
        waitFor(() -> fits(map) == 2);
        assertEquals(Arrays.asList(new LatLng(39.5, -75)), map.pins());
        assertEquals(new ArrayList<>(), undelivered);
    }
}
