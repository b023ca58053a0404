package com.solrafen.snappii.ui.view.advanced.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.advanced.ListTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;

/** LISTMAP-9/13: the map's query bypasses the cache on refresh though the flag is set back at once. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceAdapterTest {

    @Test
    public void refreshSeesNewRowsThoughTheCacheFlagIsRestoredRightAfter() throws Exception {
        ListTestApp app = new ListTestApp();
        RxJavaPlugins.reset();
        try {
            ListTestApp.add(4, "Site", "North", "Location", "40.1,-74.1");
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(4);
            query.setPageSize(Integer.MAX_VALUE);
            query.setAllowSelectFromCache(true);
            DataSourceAdapter adapter = new DataSourceAdapter(query);
            List<String> events = new ArrayList<>();
            adapter.setListener(new DataSourceAdapter.Listener() {
                @Override public void onDataLoadingStarted(DataSourceAdapter a) { events.add("start"); }
                @Override public void onDataLoaded(DataSourceAdapter a, List<DatasourceItem> items) {
                    events.add("loaded " + a.getCurrentCount());
                }
                @Override public void onDataLoadingError(Exception error) { events.add(error.toString()); }
            });
            adapter.doQuery();
            waitFor(events, 2);

            ListTestApp.add(4, "Site", "South", "Location", "39.9,-74.2");
            query.setAllowSelectFromCache(false);
            adapter.doQuery();
            query.setAllowSelectFromCache(true);
            waitFor(events, 4);

            assertEquals(List.of("start", "loaded 1", "start", "loaded 2"), events);
        } finally {
            app.close();
        }
    }

    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
