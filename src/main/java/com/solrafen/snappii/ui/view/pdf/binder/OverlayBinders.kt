package com.solrafen.snappii.ui.view.pdf.binder

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.snappii.library.pdf.PdfOverlayBinder
import com.snappii.library.pdf.overlay.BreakerPdfOverlay
import com.snappii.library.pdf.overlay.CheckboxPdfOverlay
import com.snappii.library.pdf.overlay.PdfOverlay
import com.snappii.library.pdf.overlay.RadioPdfOverlay
import com.snappii.library.pdf.overlay.StaticImagePdfOverlay
import com.snappii.library.pdf.overlay.TextInputPdfOverlay
import com.snappii.library.pdf.overlay.TextPdfOverlay
import com.bumptech.glide.Glide
import com.solrafen.snappii.ui.view.SBooleanInputView
import com.solrafen.snappii.ui.view.SImageView
import com.solrafen.snappii.ui.view.SRadioInputView
import com.solrafen.snappii.ui.view.SSectionBreakerView
import com.solrafen.snappii.ui.view.SSimpleLabelView
import com.solrafen.snappii.ui.view.STextInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SValue

/** Mirrors a form view's enabled and visible state on its overlay; a tap on the overlay taps the view. */
open class ClickableOverlayBinder<T : SValue>(
    val formView: SView<T>,
    private val overlay: PdfOverlay
) : PdfOverlayBinder<T>() {
    val controlId: String
        get() = formView.controlId

    override fun syncOverlay() {
        syncState()
        // Set again on every sync. The subclasses call only syncState, so only this base binder
        // forwards taps to the view.
        overlay.view?.setOnClickListener { (formView as? View)?.performClick() }
    }

    /**
     * Runs on every sync, so the overlay follows the view's current enabled and visible state.
     */
    protected fun syncState() {
        overlay.isEnabled = formView.isViewEnabled()
        overlay.isVisible = formView.isVisible()
    }
}

/** A text field on the page showing the text input's text; text typed on the page is typed into the input. */
class TextPdfOverlayBinder(private val view: STextInputView, private val overlay: TextInputPdfOverlay) :
    ClickableOverlayBinder<SValue>(view, overlay) {
    /**
     * The input is set only when its text differs, so a change the input then syncs back to the
     * page can't loop.
     */
    private val typed = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            if (view.text.toString() != s.toString()) view.setText(s.toString())
        }
    }

    fun afterCreate() {
        overlay.inputType = view.inputType
        overlay.gravity = view.gravity
    }

    override fun syncOverlay() {
        syncState()
        // A missing or empty value shows as an empty field.
        val text = view.value?.let { if (it.isEmpty()) "" else it.textValue } ?: ""
        (overlay.view as? EditText)?.let {
            // The watcher is off while the page field is filled from the input, so that fill isn't
            // typed back into the input. setText runs only on a real change, so the cursor isn't
            // moved while the user types.
            it.removeTextChangedListener(typed)
            if (it.text.toString() != text) it.setText(text)
            it.addTextChangedListener(typed)
        }
    }
}

/** A check box on the page; ticking it ticks the form's check box. */
class SBooleanInputViewPdfOverlayBinder(private val view: SBooleanInputView, private val overlay: CheckboxPdfOverlay) :
    ClickableOverlayBinder<SValue>(view, overlay) {
    /**
     * The listener is removed while isChecked is set, so syncing doesn't write the value back into
     * the view.
     */
    override fun syncOverlay() {
        syncState()
        (overlay.view as? CheckBox)?.let { box ->
            box.setOnCheckedChangeListener(null)
            box.isChecked = view.isChecked
            box.setOnCheckedChangeListener { _, checked -> view.isChecked = checked }
        }
    }
}

/** A radio button on the page showing the form's radio input. */
class SRadioInputViewPdfOverlayBinder(private val view: SRadioInputView, private val overlay: RadioPdfOverlay) :
    ClickableOverlayBinder<com.solrafen.snappii.values.SRadioInputValue>(view, overlay) {
    /**
     * Shows the state only: no listener is set, so a change on the page doesn't reach the view.
     */
    override fun syncOverlay() {
        syncState()
        (overlay.view as? RadioButton)?.isChecked = view.isChecked
    }
}

/** A fixed picture on the page, from the image view's value. */
class ImageOverlayBinder(private val view: SImageView, private val overlay: StaticImagePdfOverlay) :
    ClickableOverlayBinder<SValue>(view, overlay) {
    override fun syncOverlay() {
        syncState()
        // A blank or missing URL leaves the image as it was.
        val url = view.value?.textValue
        (overlay.view as? ImageView)?.let { if (!url.isNullOrBlank()) Glide.with(it).load(url).into(it) }
    }
}

/** A section line on the page. */
class BreakerOverlayBinder(view: SSectionBreakerView, overlay: BreakerPdfOverlay) :
    ClickableOverlayBinder<SValue>(view, overlay) {
    override fun syncOverlay() {
        syncState()
    }
}

/** A text on the page showing the label's text. */
class TextLabelOverlayBinder(private val view: SSimpleLabelView, private val overlay: TextPdfOverlay) :
    ClickableOverlayBinder<SValue>(view, overlay) {
    override fun syncOverlay() {
        syncState()
        (overlay.view as? TextView)?.text = view.text
    }
}
