// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: an image field (photo, audio, video, document, code, location) on a PDF page.
package com.snappii.library.pdf.overlay

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/** Shows an image over the field with an optional one-line description at its bottom. */
class ImagePdfOverlay : PdfOverlay() {

    private var value: String? = null
    private var description = ""
    private var image: ImageView? = null
    private var label: TextView? = null

    fun setDescription(description: String) {
        this.description = description
        showDescription()
    }

    /** The image: a file path, a URL or "drawable://<resource id>"; null shows none. */
    fun setValue(value: String?) {
        this.value = value
        showImage()
    }

    override fun createView(context: Context): View {
        val layout = FrameLayout(context)
        layout.setBackgroundColor(FIELD_COLOR)
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        layout.addView(imageView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val textView = TextView(context)
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setTextColor(Color.BLACK)
        textView.setBackgroundColor(Color.argb(160, 255, 255, 255))
        layout.addView(textView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        image = imageView
        label = textView
        showImage()
        showDescription()
        return layout
    }

    private fun showDescription() {
        val textView = label ?: return
        textView.text = description
        textView.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showImage() {
        val imageView = image ?: return
        val path = value
        if (path != null && !path.startsWith(DRAWABLE)) {
            Glide.with(imageView).load(path).fitCenter().into(imageView)
            return
        }
        Glide.with(imageView).clear(imageView)
        val resource = path?.substring(DRAWABLE.length)?.toIntOrNull()
        if (resource != null) {
            imageView.setImageResource(resource)
        } else {
            imageView.setImageDrawable(null)
        }
    }

    private companion object {
        const val DRAWABLE = "drawable://"
    }
}
