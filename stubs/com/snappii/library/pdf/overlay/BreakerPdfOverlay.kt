// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a section break on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.view.View

/** A grey bar that marks a section break. */
class BreakerPdfOverlay : PdfOverlay() {

    override fun createView(context: Context): View {
        val view = View(context)
        view.setBackgroundColor(Color.LTGRAY)
        return view
    }
}
