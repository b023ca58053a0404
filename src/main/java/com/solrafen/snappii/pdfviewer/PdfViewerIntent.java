package com.solrafen.snappii.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intent that opens a local PDF file in an outside viewer app, shared through a FileProvider.
 */
public class PdfViewerIntent {

    public static Intent create(Context context, String path, String fileProviderAuthority) {
        // The file must lie under a path the authority's FileProvider shares, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this grant the viewer app can't read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
