// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: what every overlay of a PDF page shares.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.snappii.library.pdf.PdfFrame

/**
 * A form field drawn over a PDF page at its frame. Its view is made when
 * [com.snappii.library.pdf.PdfFormView.addOverlay] places it.
 */
abstract class PdfOverlay {

    private var pdfFrame: PdfFrame? = null

    internal var view: View? = null
        private set

    var isEnabled = true
        set(value) {
            field = value
            refresh()
        }

    var isVisible = true
        set(value) {
            field = value
            refresh()
        }

    /** Where the overlay stands on the page; an overlay without a frame is not shown. */
    fun setFrame(frame: PdfFrame?) {
        pdfFrame = frame
    }

    internal fun frame(): PdfFrame? = pdfFrame

    internal fun attach(context: Context): View {
        val made = createView(context)
        view = made
        refresh()
        return made
    }

    protected abstract fun createView(context: Context): View

    /** Called with the view's height in pixels and the page's pixels per point before layout. */
    internal open fun onSized(height: Int, scale: Float) {
    }

    internal fun refresh() {
        view?.let {
            it.isEnabled = isEnabled
            it.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        }
    }

    internal companion object {
        /** Background of fillable fields. */
        val FIELD_COLOR = Color.argb(48, 0, 96, 255)

        /** Sizes text to the field: 70% of its height, at most 12 points of the page. */
        fun fitText(view: TextView?, height: Int, scale: Float) {
            view?.setTextSize(TypedValue.COMPLEX_UNIT_PX, minOf(height * 0.7f, 12 * scale))
        }
    }
}
