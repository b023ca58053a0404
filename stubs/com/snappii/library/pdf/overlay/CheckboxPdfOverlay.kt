// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a check box on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.CheckBox

/** A check box field. */
class CheckboxPdfOverlay : PdfOverlay() {

    override fun createView(context: Context): View {
        val view = CheckBox(context)
        view.gravity = Gravity.CENTER
        view.setBackgroundColor(FIELD_COLOR)
        return view
    }
}
