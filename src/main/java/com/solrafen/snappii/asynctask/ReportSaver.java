/*
 * Records a shared report as one data source row built as a string map. save picks an icon from
 * the report type and formats the timestamp twice, once in full and once cut to midnight, both in
 * a zero-offset time zone. The report URL and local path are added only for complete reports. A
 * failure to add the row is logged, not thrown.
 */
package com.solrafen.snappii.asynctask;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.view.SharedReport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

public class ReportSaver {
    private final Date timeStamp;
    private final Integer appDbId;
    private final String formName;
    private final SharedReport report;

    ReportSaver(SharedReport report, Date timeStamp, String formName, Integer appDbId) {
        this.report = report;
        this.timeStamp = timeStamp;
        this.formName = formName;
        this.appDbId = appDbId;
    }

    public void save(File savePlace) {
        String systemTimeStamp = getReportSystemTimeStamp();
        String date = getReportDate();
        Map<String, String> rowMap = new HashMap<>();
        int imageId = -1;
        switch (report.type) {
            case PDF:
                imageId = R.drawable.document_pdf;
                break;
            case XLS:
                imageId = R.drawable.document_xls;
                break;
            case INVALID:
                imageId = 0;
                break;
        }
        String icon = "drawable://" + imageId;
        rowMap.put("formId", report.formId);
        rowMap.put("reportName", report.name);
        rowMap.put("reportContentType", report.type.getValue());
        rowMap.put("reportContentTypeEnum", report.type.getTitle());
        rowMap.put("formName", formName);
        rowMap.put("timestamp", systemTimeStamp);
        rowMap.put("date", date);
        rowMap.put("icon", icon);
        rowMap.put("isComplete", String.valueOf(report.isComplete));
        rowMap.put("reportId", String.valueOf(report.reportId));
        rowMap.put("appDbId", Integer.toString(appDbId));
        // savePlace is read only for complete reports, so an incomplete report can be saved with
        // any file argument, including null.
        if (report.isComplete) {
            rowMap.put("reportUrl", report.url);
            rowMap.put("localPath", savePlace.getPath());
        }

        try {
            DataSourceManager.getInstance().add(-1,rowMap);
        } catch (Exception e) {
            Timber.e(e, "on saveReportToDataSource");
        }
    }

    private String getReportSystemTimeStamp() {
        // The digits after the seconds are the literal "0000000", and in a zero-offset zone Z
        // renders as +0000, so the text ends in ".0000000+0000".
        final SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z", Locale.US);
        // getAvailableIDs(0) lists zone IDs whose raw offset is zero and the first one is taken.
        // Raw offset leaves out daylight saving, so that zone's summer rules, if any, still apply.
        timeStampFormatter.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return timeStampFormatter.format(timeStamp);
    }

    private String getReportDate() {
        // The time part is literal, so only the calendar day in that zone changes between reports.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return dateFormat.format(timeStamp);
    }
}
