package com.solrafen.snappii.asynctask;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SharedReport;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * The reports the processor made of a submitted form: each is recorded in the local reports
 * data source (-1); a complete one is downloaded to the app's downloads, and a PDF then opened.
 */
public final class SubmittedReports {

    private SubmittedReports() {
    }

    /** On the main thread, with a context that can start the PDF viewer (the form's activity). */
    public static void save(Context context, String formName, List<SharedReport> reports) {
        // One time stamp shared by all reports of this submission.
        Date timeStamp = new Date();
        for (SharedReport report : reports) {
            File local = null;
            // An incomplete report is recorded with a null file and is not downloaded.
            if (report.isComplete) {
                FileDownloadTask download;
                if (report.type == SharedReport.Type.PDF) {
                    download = new PDFDownloadTask(context, report.url, true, true);
                } else {
                    download = new FileDownloadTask(context, report.url, false);
                    download.setDst(InternalStorageProvider.getInstance().getAppStorage().downloads()
                            .newCachedFile(report.url, FilenameUtils.getExtension(report.url)));
                }
                // Read before execute(), so the record holds the destination while the download is
                // still running.
                local = download.getDst();
                download.execute();
            }
            // Recorded at once, not after the download ends, and also when it later fails.
            new ReportSaver(report, timeStamp, formName, SnappiiApplication.getConfig().getAppDbId()).save(local);
        }
    }
}
