// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: a text field on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText

/** An editable text field with the input type and gravity of the form's text input. */
class TextInputPdfOverlay : PdfOverlay() {

    private var editText: EditText? = null

    var inputType = InputType.TYPE_CLASS_TEXT
        set(value) {
            field = value
            editText?.inputType = value
        }

    var gravity = Gravity.START or Gravity.CENTER_VERTICAL
        set(value) {
            field = value
            editText?.gravity = value
        }

    override fun createView(context: Context): View {
        val view = EditText(context)
        view.inputType = inputType
        view.gravity = gravity
        view.setPadding(2, 0, 2, 0)
        view.setBackgroundColor(FIELD_COLOR)
        view.setTextColor(Color.BLACK)
        editText = view
        return view
    }

    override fun onSized(height: Int, scale: Float) {
        fitText(editText, height, scale)
    }
}
