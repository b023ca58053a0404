/*
 * Downloads a URL into a cached file with a pdf extension in the app's downloads storage and, if
 * asked, then opens it in an external PDF viewer. The destination is set in the constructor.
 * onPostExecute lets the parent finish first, then builds a viewer intent through the app's file
 * provider authority. If no activity can handle it, the task logs the problem and shows a toast.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;

import java.io.File;

import timber.log.Timber;

public class PDFDownloadTask extends FileDownloadTask {

    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(Context context, String url, boolean showDialog, boolean showPDFAfterDownload) {
        super(context, url, showDialog);
        setDst(InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf"));
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        if (showPDFAfterDownload) {
            final Intent target = PdfViewerIntent.create(context, result.getAbsolutePath(), "com.snappii.construction_photos_app.fileprovider");
            // resolveActivity returns null when no installed app can handle the intent, so
            // startActivity is never reached in that case.
            if (target.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(target);
            } else {
                Timber.e("No PDF viewers found on device");
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

}
