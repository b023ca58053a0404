/*
 * Exercises PDFDownloadTask and ReportSaver against the stub server and a started main activity. A
 * download opens in an installed PDF viewer through a content URI and leaves its bytes in the
 * downloads cache. A download with no viewer ends in a toast. Saved reports become rows of data
 * source -1. Each test gets a fresh data folder, server and activity.
 */
package com.solrafen.snappii.asynctask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.AppStart;
import com.solrafen.snappii.ContentApp;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.server.ApiServer;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SharedReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfDownloadAndReportTest {
    /**
     * Points at the inspection.pdf that startServer copies into the server's files folder; the
     * host and port have to match the processor URL the server listens on.
     */
    private static final String URL = "http://127.0.0.1:8090/processor/files/inspection.pdf";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private ApiServer server;
    private ActivityController<TabBottomAppActivity> controller;

    @Before
    public void start() throws Exception {
        server = AppStart.startServer(data.getRoot());
        controller = AppStart.start();
    }

    @After
    public void close() {
        // Destroying the activity takes it off the event bus before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aDownloadedPdfIsCachedAndOpensInTheViewerApp() throws Exception {
        ContentApp.installPdfViewer();
        TabBottomAppActivity activity = controller.get();

        // The loop below idles the main looper every 25 ms for up to 200 rounds, about five
        // seconds, until an activity start is recorded.
        new PDFDownloadTask(activity, URL, true, true).execute();
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        assertEquals("content", opened.getData().getScheme());
        // Expects newCachedFile, given the same URL and extension, to name the file the task
        // wrote, whose bytes must equal the served PDF.
        File cached = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(URL, "pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-data/files/inspection.pdf").toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void withoutAViewerAppTheDownloadEndsWithAToast() throws Exception {
        // No PDF viewer is installed here; the loop polls until any toast appears.
        new PDFDownloadTask(controller.get(), URL, false, true).execute();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No PDF viewers found on device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedReportsAreRowsOfDataSourceMinusOneWithUrlAndPathOnlyWhenComplete() throws Exception {
        SharedReport report = new SharedReport();
        report.type = SharedReport.Type.PDF;
        report.formId = "tab-pdf";
        report.name = "Inspection 1";
        report.isComplete = true;
        report.reportId = 7;
        report.url = URL;
        // One SharedReport object is reused: it is saved complete as id 7, then changed to
        // incomplete id 8 and saved again, giving two rows.
        new ReportSaver(report, new Date(0), "Inspection", 1001).save(new File("/reports/7.pdf"));
        report.isComplete = false;
        report.reportId = 8;
        new ReportSaver(report, new Date(0), "Inspection", 1001).save(new File("/reports/8.pdf"));

        SelectDataQuery query = new SelectDataQuery();
        // Saved reports live in data source -1, and a query with only that id selects all of them.
        query.setDataSourceId(-1);
        List<DatasourceItem> rows = DataSourceManager.getInstance().selectSync(query).getItems();
        assertEquals(2, rows.size());
        Map<String, String> complete = rows.get(0).getRawValues();
        assertEquals("tab-pdf", complete.get("formId"));
        assertEquals("Inspection 1", complete.get("reportName"));
        assertEquals("application/pdf", complete.get("reportContentType"));
        assertEquals("Inspection", complete.get("formName"));
        // Date(0) is the epoch, stored with seven fraction digits and a +0000 offset.
        assertEquals("1970-01-01T00:00:00.0000000+0000", complete.get("timestamp"));
        assertEquals("drawable://" + R.drawable.document_pdf, complete.get("icon"));
        assertEquals("1001", complete.get("appDbId"));
        assertEquals(URL, complete.get("reportUrl"));
        assertEquals("/reports/7.pdf", complete.get("localPath"));
        assertEquals("8", rows.get(1).getRawValues().get("reportId"));
        // An incomplete report keeps no URL or local path, even though both were given when it was
        // saved.
        assertFalse(rows.get(1).getRawValues().containsKey("reportUrl"));
        assertFalse(rows.get(1).getRawValues().containsKey("localPath"));
    }
}
