/*
 * Checks that AsyncFileDownloader leaves a destination file only after a download that succeeds. A
 * request for a file the server lacks must fail without creating the file. A served file must
 * arrive with its exact text and be reported as the pair of URL and destination.
 */
package com.solrafen.snappii.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** PDF-5 rests on this: a cached file is taken for a finished download. */
@RunWith(RobolectricTestRunner.class)
public class AsyncFileDownloaderTest {

    @Rule
    public final ApiServerRule server = new ApiServerRule();

    @Test
    public void onlyAFinishedDownloadLeavesAFile() throws Exception {
        server.write("files/form.pdf", "%PDF-1.4 form");
        File dst = new File(server.newFolder("cache"), "form.pdf");

        // The failing download runs first into the same destination, so a file existing at this
        // point could only come from the failed attempt.
        AsyncFileDownloader.download(server.processorUrl() + "files/missing.pdf", dst, HttpClientFactory.createHttpClient())
                .test().assertError(Exception.class);
        assertFalse(dst.exists());

        String url = server.processorUrl() + "files/form.pdf";
        AsyncFileDownloader.download(url, dst, HttpClientFactory.createHttpClient())
                .test().assertValue(pair -> pair.getFirst().equals(url) && pair.getSecond().equals(dst));
        assertEquals("%PDF-1.4 form", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }
}
