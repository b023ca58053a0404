// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a fixed image on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.view.View
import android.widget.ImageView

/** A picture that is not filled in by the user. */
class StaticImagePdfOverlay : PdfOverlay() {

    override fun createView(context: Context): View {
        val view = ImageView(context)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        return view
    }
}
