package com.solrafen.snappii.database;

import static org.junit.Assert.assertEquals;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.ConfigTest;
import com.solrafen.snappii.database.query.SelectDataQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    private final DataSourceManager manager = DataSourceManager.getInstance();
    private final List<String> events = new ArrayList<>();
    private final DataSourceInvalidateListener listener = (dataSourceId, reason, keyFields, keyValues) ->
            events.add(dataSourceId + " " + reason + " " + keyValues.get(keyFields.get(0)));

    @Before
    public void setUp() throws Exception {
        SnappiiApplication.getInstance().setAppModule(module(SnappiiAppModule.class, ConfigTest.readSample()));
        manager.clearMemoryCache();
        manager.registerInvalidateListener(listener, 1);
    }

    @After
    public void tearDown() {
        manager.unregisterInvalidateListener(listener);
        SnappiiApplication.getInstance().setAppModule(null);
    }

    /** An app module serving the config; its providers answer null (no user logged in). */
    @SuppressWarnings("unchecked")
    private static <T> T module(Class<T> type, Config config) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) ->
                method.getReturnType() == Config.class ? config
                        : method.getReturnType().isInterface() ? module(method.getReturnType(), config) : null);
    }

    private static Map<String, String> row(String... fieldsAndValues) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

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
    public void rowsRoundTripThroughTheLocalDatabase() throws Exception {
        manager.add(1, row("Name", "A", "Budget", "300"));
        DatasourceItem b = manager.add(1, row("Name", "B", "Budget", "100"));
        manager.add(1, row("Name", "C", "Budget", "1000", "Kind", "Roofing"));
        manager.add(3, row("Item", "Nails"));

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        query.setSortOptions(Arrays.asList(sortBy("Budget", false)));
        // numbers sort as numbers, and only data source 1 answers
        assertEquals(Arrays.asList("C", "A", "B"), names(query, "Name"));

        // the stored row comes back from the database, not from memory
        manager.clearMemoryCache();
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
        assertEquals("Roofing", query.formatWhereClauses().getJSONObject(1).getString("value"));

        // an added row shows in the next select of a query answered before
        query.setWhereItems(new ArrayList<>());
        query.setPageSize(2);
        query.setPageNumber(1);
        assertEquals(Arrays.asList("B"), names(query, "Name"));
        manager.add(1, row("Name", "D", "Budget", "50"));
        assertEquals(Arrays.asList("B", "D"), names(query, "Name"));

        assertEquals(Boolean.TRUE, manager.remove(1, b.getPrimaryKey()));
        assertEquals(Boolean.FALSE, manager.remove(1, b.getPrimaryKey()));
        assertEquals(Arrays.asList("D"), names(query, "Name"));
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
        assertEquals(Arrays.asList("b", "a"), names(query, "Item"));
    }
}
