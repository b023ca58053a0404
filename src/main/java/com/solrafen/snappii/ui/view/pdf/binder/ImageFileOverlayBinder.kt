package com.solrafen.snappii.ui.view.pdf.binder

import android.util.Log

import com.snappii.construction_photos_app.R
import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.solrafen.snappii.SnappiiApplication
import com.solrafen.snappii.getControlById
import com.solrafen.snappii.config.controls.CodeInput
import com.solrafen.snappii.config.controls.SnappiiButton
import com.solrafen.snappii.ui.view.SAudioInputView
import com.solrafen.snappii.ui.view.SCodeInputView
import com.solrafen.snappii.ui.view.SDocumentInputView
import com.solrafen.snappii.ui.view.SImageInputView
import com.solrafen.snappii.ui.view.SLocationInputView
import com.solrafen.snappii.ui.view.SVideoInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.values.SDocumentValue
import com.solrafen.snappii.values.SFileValue
import com.solrafen.snappii.values.SVideoValue

/**
 * Binds an SView holding an SFileValue to an ImagePdfOverlay, and keeps the overlay as its own
 * property so syncOverlay can call the image-specific setters.
 */
class ImageFileOverlayBinder(
    formView: SView<SFileValue>,
    private val imagePdfOverlay: ImagePdfOverlay
) : ClickableOverlayBinder<SFileValue>(formView, imagePdfOverlay) {
    override fun syncOverlay() {
        val formViewValue = formView.value
        // Declared without an initializer; every when branch assigns it before it is logged and
        // passed to the overlay.
        var value: String?
        var description = ""

        when (formView) {
            is SImageInputView -> {
                value = if (formViewValue.isEmpty()) {
                    // Picks between two placeholder resources by formView.type: type 2 selects
                    // default_pdf_avatar, any other value selects default_pdf_image.
                    if (formView.type != 2) "drawable://" + R.drawable.default_pdf_image else "drawable://${R.drawable.default_pdf_avatar}"
                } else {
                    formViewValue.path
                }
            }
            is SAudioInputView -> {
                if (formViewValue.isEmpty()) {
                    value = "drawable://${R.drawable.default_pdf_audio}"
                } else {
                    value = "drawable://${R.drawable.default_pdf_audio_ok}"
                    description =
                        if (isHttpUrl(formViewValue.path)) formViewValue.path else formView.context.resources.getString(
                            R.string.pdfLinkedFile, "audio"
                        )
                }
            }
            is SVideoInputView -> {
                if (formViewValue.isEmpty()) {
                    value = "drawable://${R.drawable.default_pdf_video}"
                } else {
                    value = "drawable://${R.drawable.default_pdf_video}"
                    // The thumbnail replaces the video placeholder only when the value is an
                    // SVideoValue with a non-null thumbnail; otherwise the generic video drawable
                    // stays.
                    val videoValue = formViewValue as? SVideoValue
                    if (videoValue != null) {
                        videoValue.thumbnail?.let {
                            value = it
                        }
                    }
                    description =
                        if (isHttpUrl(formViewValue.path)) formViewValue.path else formView.context.resources.getString(
                            R.string.pdfLinkedFile, "video"
                        )
                }
            }
            is SDocumentInputView -> {
                if (formViewValue.isEmpty()) {
                    value = "drawable://" + formView.getEmptyDrawableRes()
                } else {
                    // Falls back to the same empty-state drawable when the value is not an
                    // SDocumentValue or has no previewPath.
                    value = (formViewValue as? SDocumentValue)?.previewPath
                        ?: "drawable://" + formView.getEmptyDrawableRes()
                    description =
                        if (isHttpUrl(formViewValue.path)) formViewValue.path else formView.context.resources.getString(
                            R.string.pdfLinkedFile, "document"
                        )
                }
            }
            is SCodeInputView -> {
                // A missing control config makes isQrCode false, so an empty code input then shows
                // the barcode placeholder.
                val codeInput = formView.getControlById() as CodeInput?

                val isQrCode = codeInput?.isQRCode() ?: false
                value = if (formViewValue.isEmpty()) {
                    if (isQrCode) "drawable://${R.drawable.default_pdf_qr_code}" else "drawable://${R.drawable.default_pdf_barcode}"
                } else {
                    formViewValue.path
                }
            }
            is SLocationInputView -> {
                value = if (formViewValue.isEmpty()) {
                    "drawable://${R.drawable.default_pdf_location}"
                } else {
                    formViewValue.path
                }
            }
            else -> {
                if (formViewValue.isEmpty()) {
                    value = null
                } else {
                    value = formViewValue.path
                    // A non-empty value without a path takes its image from the config control
                    // matching controlId; if the config or that control is missing, value stays
                    // null.
                    if (value == null) {
                        val button = SnappiiApplication.getConfig()?.getControlById(controlId) as SnappiiButton?

                        value = button?.getImageUrl()
                    }
                }

            }
        }
        Log.d("PDF", "$value $description")
        // Enabled and visible flags are copied from the view on every sync, so changes made after
        // an earlier sync are picked up here.
        imagePdfOverlay.isEnabled = formView.isViewEnabled()
        imagePdfOverlay.isVisible = formView.isVisible()
        imagePdfOverlay.setDescription(description)
        imagePdfOverlay.setValue(value)
    }

    private fun isHttpUrl(url: String?): Boolean {
        return url != null && url.startsWith("http")
    }
}
