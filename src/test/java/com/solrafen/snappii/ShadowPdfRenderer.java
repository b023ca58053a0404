/*
 * Stands in for Android's PdfRenderer under Robolectric. The constructor reads the whole input and
 * records one width and height pair for each /MediaBox it finds, and it rejects input that yields
 * none. openPage builds a real Page object and gives its ShadowPage the recorded size. Rendering
 * draws nothing. The page shadow depends on openPage setting size before getWidth or getHeight is
 * called.
 */
package com.solrafen.snappii;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric has no PDF engine: this renderer reads each page's size from its /MediaBox and
 * renders pages blank; data without a page is no PDF.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Captures the four MediaBox numbers, each of which may be negative or fractional; at least
     * one whitespace character must separate them, while whitespace around the brackets is
     * optional.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]");

    @RealObject
    private PdfRenderer realRenderer;
    private final List<int[]> pages = new ArrayList<>();
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String data;
        data = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher box = MEDIA_BOX.matcher(data);
        // Data not starting with %PDF stops the loop before any match, leaving pages empty so the
        // constructor throws.
        while (data.startsWith("%PDF") && box.find()) {
            // The size is upper-right minus lower-left, rounded: [0 0 612 792] gives 612 by 792,
            // and [-0.4 0 100.2 50] gives round(100.6) = 101 by 50.
            pages.add(new int[]{
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
        if (pages.isEmpty()) {
            throw new IOException("not a PDF");
        }
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        // The page's constructor shadow does nothing, so its size is filled in here from the
        // index; an index outside the list throws IndexOutOfBoundsException.
        ShadowPage shadow = Shadow.extract(page);
        shadow.size = pages.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    /** A page of the renderer above. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
