// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: the image of the rendered page.
package com.snappii.library.pdf

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView

/** Shows one rendered PDF page stretched over its bounds and knows the page's size in points. */
class PdfPageView(context: Context) : ImageView(context) {

    private var bitmap: Bitmap? = null

    /** Width of the page in PDF points; 0 until a page is shown. */
    var pageWidth = 0
        private set

    /** Height of the page in PDF points; 0 until a page is shown. */
    var pageHeight = 0
        private set

    init {
        scaleType = ScaleType.FIT_XY
    }

    internal fun showPage(page: Bitmap, width: Int, height: Int) {
        val old = bitmap
        bitmap = page
        pageWidth = width
        pageHeight = height
        setImageBitmap(page)
        old?.recycle()
    }

    /** Drops the page image and frees its memory. */
    fun recycle() {
        setImageDrawable(null)
        bitmap?.recycle()
        bitmap = null
    }
}
