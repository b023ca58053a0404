/*
 * Performs a blocking download, so it belongs on a background thread. It parses the URL, picks a
 * cached file in downloads keyed by the URL, fetches the URL with an OkHttp GET and streams the
 * body into that file.
 */
package com.solrafen.snappii.asynctask;

import com.solrafen.snappii.network.HttpClientFactory;
import com.solrafen.snappii.storage.InternalStorageProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file (blocking) into the downloads cache, keeping the extension of the URL's path.
 */
public class FileLoader {
    private final String url;

    public FileLoader(String url) {
        this.url = url;
    }

    public File load() throws Exception {
        // A malformed URL throws here, before any file is chosen.
        HttpUrl httpUrl = HttpUrl.get(url);
        // Only the path counts: "/files/report.pdf?x=1" gives "pdf", while "/files/" gives "",
        // which becomes null.
        String extension = FilenameUtils.getExtension(httpUrl.encodedPath());
        File file = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, extension.isEmpty() ? null : extension);
        Request request = new Request.Builder().get().url(httpUrl).build();
        try (Response response = HttpClientFactory.createHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply fails with its code and message, for example "404 Not Found".
                throw new IOException(response.code() + " " + response.message());
            }
            // Both streams are closed by try-with-resources, even if the copy fails.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                IOUtils.copy(in, out);
            }
        }
        return file;
    }
}
