// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a button on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

/** A tappable field with centred text. */
class TextButtonPdfOverlay : PdfOverlay() {

    private var textView: TextView? = null

    override fun createView(context: Context): View {
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.isClickable = true
        view.setTextColor(Color.BLACK)
        view.setBackgroundColor(FIELD_COLOR)
        textView = view
        return view
    }

    override fun onSized(height: Int, scale: Float) {
        fitText(textView, height, scale)
    }
}
