/*
 * Exercises DataSourceManager end to end against an ApiServer that AppStart serves from a
 * temporary folder, with the app's main activity started around each test. Rows are added through
 * the singleton manager and read back through SelectDataQuery objects with sorting, where items,
 * paging and parent rows. The names helper runs each query synchronously and collects one raw
 * field per item. setUp clears the memory cache and registers a listener for data source 1, and
 * tearDown unregisters it again, because the singleton outlives each test instance.
 */
package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.DataPreloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    /**
     * names() fetches getInstance itself, so both it and this field use the same manager.
     */
    private final DataSourceManager manager = DataSourceManager.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Records one line per invalidation: the data source id, the reason and the value of the first
     * key field, e.g. "1 REMOVED <key>". keyFields must therefore hold at least one entry.
     */
    private final DataSourceInvalidateListener listener = (dataSourceId, reason, keyFields, keyValues) ->
            events.add(dataSourceId + " " + reason + " " + keyValues.get(keyFields.get(0)));

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> app;

    @Before
    public void setUp() throws Exception {
        // The server starts over the temporary folder's root before the activity is launched.
        server = AppStart.startServer(data.getRoot());
        app = AppStart.start();
        // Clearing here means rows cached earlier in the process cannot answer this test's
        // queries.
        manager.clearMemoryCache();
        // The second argument is the data source id that the listener follows. Events from data
        // source 3 do not show up in events.
        manager.registerInvalidateListener(listener, 1);
    }

    @After
    public void tearDown() {
        manager.unregisterInvalidateListener(listener);
        app.pause().stop().destroy();
        server.stop();
    }

    /**
     * Pairs consecutive arguments as field and value, so row("Name","A","Budget","300") gives
     * {Name=A, Budget=300}. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> row(String... fieldsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Keeps the order in which the select returned items. An item without the field adds null.
     */
    private static List<String> names(SelectDataQuery query, String field) throws Exception {
        List<String> names = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            names.add(item.getRawValues().get(field));
        }
        return names;
    }

    private static SortOption sortBy(String field, boolean ascending) {
        SortOption option = new SortOption();
        option.setFieldId(field);
        option.setAscending(ascending);
        return option;
    }

    @Test
    public void rowsRoundTripThroughTheServer() throws Exception {
        manager.add(1, row("Name", "A", "Budget", "300"));
        DatasourceItem b = manager.add(1, row("Name", "B", "Budget", "100"));
        manager.add(1, row("Name", "C", "Budget", "1000", "Kind", "Roofing"));
        manager.add(3, row("Item", "Nails"));

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        query.setSortOptions(Arrays.asList(sortBy("Budget", false)));
        // numbers sort as numbers, and only data source 1 answers
        assertEquals(Arrays.asList("C", "A", "B"), names(query, "Name"));

        // the stored row comes back from the server, not from memory
        manager.clearMemoryCache();
        // Index 2 is B, the last row in descending Budget order.
        DatasourceItem stored = manager.selectSync(query).getItems().get(2);
        assertEquals(b, stored);
        assertEquals("100", stored.getValues().get("Budget").getTextValue());

        // ( Kind = Roofing OR Budget = 100 ) AND Name != C
        query.setWhereItems(Arrays.asList(
                new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                new WhereItem(new DataField("Kind"), AdvancedSearchCondition.EQUALS, "Roofing", "OR"),
                new WhereItem(new DataField("Budget"), AdvancedSearchCondition.EQUALS, "100.0", "OR"),
                new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"),
                new WhereItem(new DataField("Name"), AdvancedSearchCondition.NOT_EQUALS, "C", "AND")));
        assertEquals(Arrays.asList("B"), names(query, "Name"));
        // The JSON holds one object per where item, so index 1 is the Kind condition.
        assertEquals("Roofing", query.formatWhereClauses().getJSONObject(1).getString("value"));

        // an added row shows in the next select of a query answered before
        query.setWhereItems(new ArrayList<>());
        // Rows in Budget order are C, A, B, so page 1 of size 2 holding only B shows that pages
        // count from 0.
        query.setPageSize(2);
        query.setPageNumber(1);
        assertEquals(Arrays.asList("B"), names(query, "Name"));
        // Adding D must invalidate the cached answer for this query, so page 1 now reads B, D.
        manager.add(1, row("Name", "D", "Budget", "50"));
        assertEquals(Arrays.asList("B", "D"), names(query, "Name"));

        // remove gives TRUE when it deletes a row and FALSE for a key that is already gone.
        assertEquals(Boolean.TRUE, manager.remove(1, b.getPrimaryKey()));
        assertEquals(Boolean.FALSE, manager.remove(1, b.getPrimaryKey()));
        assertEquals(Arrays.asList("D"), names(query, "Name"));
        // Five events match one per add of A, B, C and D to source 1 plus the successful remove.
        assertEquals(5, events.size());
        assertEquals("1 REMOVED " + b.getPrimaryKey(), events.get(4));
    }

    @Test
    public void childRowsOfAParentRowFollowTheRelationship() throws Exception {
        DatasourceItem projectA = manager.add(1, row("Name", "A"));
        manager.add(2, row("ProjectName", "A", "Caption", "roof"));
        manager.add(2, row("ProjectName", "B", "Caption", "wall"));
        manager.add(2, row("ProjectName", "A", "Caption", "door"));

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2);
        // Only rows of data source 2 related to project A remain, which are roof and door.
        // Ascending Caption puts door first.
        query.setParentDataSourceItem(projectA);
        query.setSortOptions(Arrays.asList(sortBy("Caption", true)));
        assertEquals(Arrays.asList("door", "roof"), names(query, "Caption"));
    }

    @Test
    public void emptyBracketAndUncheckedSortChangeNothing() throws Exception {
        manager.add(3, row("Item", "b"));
        manager.add(3, row("Item", "a"));
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(3);
        SortOption off = sortBy("Item", true);
        off.setChecked(false);
        query.setSortOptions(Arrays.asList(off));
        query.setWhereItems(Arrays.asList(
                new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"),
                new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND")));
        // The unchecked sort and the empty bracket pair are both ignored, so the rows come back in
        // insertion order, b then a, not sorted.
        assertEquals(Arrays.asList("b", "a"), names(query, "Item"));
    }

    @Test
    public void serverRowsStartFromItsDataFolderAndStayCachedForOfflineData() throws Exception {
        // The server answers data source 4 of app 1001 from this file under its data folder, so
        // writing the file seeds rows without calling add.
        File sites = new File(data.getRoot(), "records/1001/4.json");
        sites.getParentFile().mkdirs();
        Files.write(sites.toPath(), "[{\"Site\": \"Yard\"}, {\"Site\": \"Lot\"}]".getBytes());
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(4);
        assertEquals(Arrays.asList("Yard", "Lot"), names(query, "Site"));

        // with offline data on, queries read the device's copy: the server is gone
        server.stop();
        // changeOfflineState toggles offline mode. Switching it on starts a preload, which fails
        // here because the server is stopped.
        DataPreloadManager.getInstance().changeOfflineState();
        try {
            // With memory cleared and the server gone, Yard and Lot can only come from the
            // device's stored copy.
            manager.clearMemoryCache();
            assertEquals(Arrays.asList("Yard", "Lot"), names(query, "Site"));
        } finally {
            // off again once the preload, which fails without the server, is over
            while (DataPreloadManager.getInstance().isOffline()) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                DataPreloadManager.getInstance().changeOfflineState();
            }
            // A new server over a fresh folder gives tearDown a running server to stop.
            server = AppStart.startServer(data.newFolder());
        }
    }
}
