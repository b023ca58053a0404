package com.solrafen.snappii.network;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import kotlin.Pair;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a URL into a file on the subscribing thread.
 */
public class AsyncFileDownloader {

    /**
     * Emits (url, dst) once the whole file is in place. The body is written to a ".part" file
     * first and renamed at the end, so a failed or cancelled download leaves no file at dst
     * (callers take an existing file for a finished download).
     */
    public static Observable<Pair<String, File>> download(String url, File dst, OkHttpClient httpClient) {
        return Observable.create(emitter -> {
            Call call = httpClient.newCall(new Request.Builder().get().url(url).build());
            // Disposing the subscription cancels the call, so execute() or the read fails and the
            // part file is deleted.
            emitter.setCancellable(call::cancel);
            // Example: dst "/x/a.pdf" gives "/x/a.pdf.part". It lies in the same directory, so
            // renameTo only moves it within that directory.
            File part = new File(dst.getPath() + ".part");
            // Blocking call on the subscribing thread. try-with-resources closes the response on
            // every path.
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                    sink.writeAll(response.body().source());
                }
                // renameTo reports failure by returning false, not by throwing, so the result is
                // checked here.
                if (!part.renameTo(dst)) {
                    throw new IOException("Can't move the download to " + dst);
                }
                emitter.onNext(new Pair<>(url, dst));
                emitter.onComplete();
            } catch (IOException e) {
                // Removes a partly written body. Only a renamed, complete file ever reaches dst.
                part.delete();
                // tryOnError, because after a cancel the emitter is disposed and onError would
                // pass the error to RxJava's global handler.
                emitter.tryOnError(e);
            }
        });
    }
}
