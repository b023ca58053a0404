// Replacement for the app maker's PDF form library (com.snappii.library.pdf), which can't be had:
// the view that renders one PDF page with android.graphics.pdf.PdfRenderer and places form
// overlays over it.
package com.snappii.library.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.snappii.library.pdf.overlay.PdfOverlay
import java.io.File
import java.io.InputStream

/**
 * One PDF page, scaled to the view's width and scrolled vertically, with the overlays added by
 * [addOverlay] laid over it at their frames.
 */
open class PdfFormView(context: Context) : FrameLayout(context) {

    /** The page image. */
    val pdfView = PdfPageView(context)

    private val pageLayout = PageLayout(context)
    private val binders = LinkedHashMap<PdfOverlay, PdfOverlayBinder<*>>()

    init {
        val scroll = ScrollView(context)
        pageLayout.addView(pdfView)
        scroll.addView(pageLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Reads a PDF file from the stream (closing it) and shows its page at the 0-based index
     * [page]. Throws when the data is no PDF or the page does not exist; the page shown before
     * stays then.
     */
    fun loadPage(stream: InputStream, page: Int) {
        val file = File.createTempFile("page", ".pdf", context.cacheDir)
        try {
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(descriptor)
            try {
                val pdfPage = renderer.openPage(page)
                try {
                    val scale = minOf(RENDER_SCALE, MAX_BITMAP_SIDE.toFloat() / maxOf(pdfPage.width, pdfPage.height, 1))
                    val bitmap = Bitmap.createBitmap(
                        maxOf(1, (pdfPage.width * scale).toInt()),
                        maxOf(1, (pdfPage.height * scale).toInt()),
                        Bitmap.Config.ARGB_8888
                    )
                    bitmap.eraseColor(Color.WHITE)
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pdfView.showPage(bitmap, pdfPage.width, pdfPage.height)
                } finally {
                    pdfPage.close()
                }
            } finally {
                renderer.close()
            }
            pageLayout.requestLayout()
        } finally {
            file.delete()
        }
    }

    /** Lays the overlay's view over the page at the overlay's frame. */
    fun addOverlay(overlay: PdfOverlay, binder: PdfOverlayBinder<*>) {
        binders[overlay] = binder
        pageLayout.addView(overlay.attach(context))
    }

    /** Shows the overlays' current state. */
    fun redraw() {
        binders.keys.forEach { it.refresh() }
        pageLayout.requestLayout()
        pageLayout.invalidate()
    }

    /** Holds the page image and the overlay views, scaled from page points to the width given. */
    private inner class PageLayout(context: Context) : ViewGroup(context) {

        private fun scale(width: Int): Float =
            if (pdfView.pageWidth > 0) width.toFloat() / pdfView.pageWidth else 0f

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val scale = scale(width)
            val height = (pdfView.pageHeight * scale).toInt()
            measureExactly(pdfView, width, height)
            for ((overlay, _) in binders) {
                val view = overlay.view ?: continue
                val frame = overlay.frame()
                if (frame == null) {
                    measureExactly(view, 0, 0)
                } else {
                    val height = (frame.height * scale).toInt()
                    overlay.onSized(height, scale)
                    measureExactly(view, (frame.width * scale).toInt(), height)
                }
            }
            setMeasuredDimension(width, height)
        }

        private fun measureExactly(view: View, width: Int, height: Int) {
            view.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val scale = scale(r - l)
            pdfView.layout(0, 0, pdfView.measuredWidth, pdfView.measuredHeight)
            for ((overlay, _) in binders) {
                val view = overlay.view ?: continue
                val frame = overlay.frame() ?: continue
                val left = (frame.x * scale).toInt()
                val top = (frame.y * scale).toInt()
                view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
            }
        }
    }

    private companion object {
        /** Bitmap pixels per PDF point (144 dpi). */
        const val RENDER_SCALE = 2f
        const val MAX_BITMAP_SIDE = 2048
    }
}
