/*
 * Shows an optional dialog on the main thread, runs a blocking download in the background, then
 * dismisses the dialog. The destination is read in doInBackground, so setDst belongs before
 * execute().
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.snappii.network.AsyncFileDownloader;
import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

import timber.log.Timber;

/**
 * Downloads a URL into a destination file, with an optional progress dialog; the result is the
 * file, or null when the download failed.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, File> {

    protected Context context;
    private final String url;
    private final boolean showDialog;
    /**
     * The destination stays null unless setDst is called, and it is passed to the downloader as
     * is.
     */
    private File dst;
    private ProgressDialog dialog;

    public FileDownloadTask(Context context, String url, boolean showDialog) {
        this.context = context;
        this.url = url;
        this.showDialog = showDialog;
    }

    public void setDst(File dst) {
        this.dst = dst;
    }

    public File getDst() {
        return dst;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog) {
            // The dialog is indeterminate, and its text is the localized "loadingLabel" with
            // "Loading..." as the fallback.
            dialog = ProgressDialog.show(context, null, Utils.getLocalString("loadingLabel", "Loading..."), true);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        try {
            // blockingFirst waits for the downloader's first item, and getSecond of that item is
            // the result. Any failure, including an empty stream, is logged and turns into null.
            return AsyncFileDownloader.download(url, dst, HttpClientFactory.createHttpClient()).blockingFirst().getSecond();
        } catch (Exception e) {
            Timber.e(e, "Download of %s failed", url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // The result itself is not used here. The dialog is closed only if one was shown and it is
        // still up.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
