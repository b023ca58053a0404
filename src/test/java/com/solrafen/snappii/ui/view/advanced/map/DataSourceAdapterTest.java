/*
 * Checks that DataSourceAdapter reads the query's cache flag when doQuery is called, not at some
 * later point. After a first load of one row, a second row is added, and the flag is cleared only
 * around the second doQuery and set back at once. Even so, the second load counts two rows. A
 * listener records each start, load and error as text, and waitFor idles the main looper until the
 * events arrive, since the schedulers are not replaced here.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** LISTMAP-9/13: the map's query bypasses the cache on refresh though the flag is set back at once. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceAdapterTest {

    /**
     * A fresh data root for the server in each run.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void refreshSeesNewRowsThoughTheCacheFlagIsRestoredRightAfter() throws Exception {
        ApiServer server = AppStart.startServer(data.getRoot());
        ActivityController<TabBottomAppActivity> app = AppStart.start();
        try {
            DataSourceManager.getInstance().add(4, Map.of("Site", "North", "Location", "40.1,-74.1"));
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(4);
            // The largest page size puts every row in one page, so getCurrentCount equals the
            // number of rows stored.
            query.setPageSize(Integer.MAX_VALUE);
            // The first load may come from the cache.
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
            // Waits for "start" and the first "loaded".
            waitFor(events, 2);

            DataSourceManager.getInstance().add(4, Map.of("Site", "South", "Location", "39.9,-74.2"));
            // The flag is cleared only for this one call and restored on the next line, before the
            // load has been seen to finish.
            query.setAllowSelectFromCache(false);
            adapter.doQuery();
            query.setAllowSelectFromCache(true);
            waitFor(events, 4);

            // An error would appear as its toString in place of a "loaded" entry and break the
            // match.
            assertEquals(List.of("start", "loaded 1", "start", "loaded 2"), events);
        } finally {
            app.pause().stop().destroy();
            server.stop();
        }
    }

    /**
     * Polls up to 200 times, 10 ms apart, about 2 seconds in all, and idles the main looper so
     * callbacks posted there run; on timeout it returns quietly and leaves the failure to the
     * assertion.
     */
    private static void waitFor(List<String> events, int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
