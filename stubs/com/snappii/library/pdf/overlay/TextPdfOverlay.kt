// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a text label on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** A read-only text. */
class TextPdfOverlay : PdfOverlay() {

    private var textView: TextView? = null

    override fun createView(context: Context): View {
        val view = TextView(context)
        view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        view.setTextColor(Color.BLACK)
        textView = view
        return view
    }

    override fun onSized(height: Int, scale: Float) {
        fitText(textView, height, scale)
    }
}
