/*
 * Shows a single PDF page and places form overlays on top of it, each tied to one of the app's
 * input views. loadPage resolves a cached file on an io thread, downloading it first if it is
 * missing. It then renders the page on the main thread, and a lazily created progress bar is shown
 * while this happens. bind picks an overlay and a binder for a view and stores the binder under
 * the control's id, and getBinder looks it up by that id later. recycle disposes any pending load
 * and releases the inherited pdfView.
 */
package com.solrafen.snappii.ui.view.pdf

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.snappii.construction_photos_app.R
import com.snappii.library.pdf.PdfFormView
import com.snappii.library.pdf.PdfOverlayBinder
import com.snappii.library.pdf.overlay.BreakerPdfOverlay
import com.snappii.library.pdf.overlay.CheckboxPdfOverlay
import com.snappii.library.pdf.overlay.DropdownPdfOverlay
import com.snappii.library.pdf.overlay.ImagePdfOverlay
import com.snappii.library.pdf.overlay.RadioPdfOverlay
import com.snappii.library.pdf.overlay.StaticImagePdfOverlay
import com.snappii.library.pdf.overlay.TextButtonPdfOverlay
import com.snappii.library.pdf.overlay.TextInputPdfOverlay
import com.snappii.library.pdf.overlay.TextPdfOverlay
import com.snappii.library.pdf.setVisible
import com.solrafen.snappii.config.controls.Control
import com.solrafen.snappii.config.controls.PdfControl
import com.solrafen.snappii.config.controls.PdfForm
import com.solrafen.snappii.network.AsyncFileDownloader
import com.solrafen.snappii.network.HttpClientFactory
import com.solrafen.snappii.storage.InternalStorageProvider
import com.solrafen.snappii.ui.view.SBooleanInputView
import com.solrafen.snappii.ui.view.SImageView
import com.solrafen.snappii.ui.view.SMultiChoiceView
import com.solrafen.snappii.ui.view.SRadioInputView
import com.solrafen.snappii.ui.view.SSectionBreakerView
import com.solrafen.snappii.ui.view.SSimpleLabelView
import com.solrafen.snappii.ui.view.STextInputView
import com.solrafen.snappii.ui.view.SView
import com.solrafen.snappii.ui.view.pdf.binder.BreakerOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ClickableOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ImageFileOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.ImageOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.SBooleanInputViewPdfOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.TextLabelOverlayBinder
import com.solrafen.snappii.ui.view.pdf.binder.TextPdfOverlayBinder
import com.solrafen.snappii.ui.view.styled.ImageIconInputView
import com.solrafen.snappii.values.SFileValue
import com.solrafen.snappii.values.SValue
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import java.io.File
import java.io.FileInputStream
import kotlin.Pair

/** True for a PdfForm, the only control whose pages can be shown as the PDF. */
fun canDisplayAsPdfForm(control: Control?): Boolean = control is PdfForm

class SnappiiPdfFormView(context: Context) : PdfFormView(context) {
    /**
     * Holds the latest page load. loadPage replaces it, and recycle disposes it.
     */
    private var pdfLoadSubscription: Disposable? = null
    /**
     * Maps controlId to binder. Binding a control id a second time overwrites its earlier entry.
     */
    private val binders: MutableMap<String, PdfOverlayBinder<*>> = mutableMapOf()
    /**
     * Stays null until showProgress first runs. The bar is then created once and reused.
     */
    private var progressView: View? = null

    /**
     * The page index is passed unchanged to the inherited loadPage(InputStream, Int) once the file
     * is available.
     */
    fun loadPage(url: String, page: Int) {
        // Only the latest load is kept: an earlier one still running is disposed first.
        pdfLoadSubscription?.dispose()
        pdfLoadSubscription = Observable.just(url)
            .subscribeOn(Schedulers.io())
            .flatMap {
                val storage = InternalStorageProvider.getInstance().appStorage
                // If no cached file can be created, the flatMap returns an empty source. The load
                // then completes with no page rendered, no progress shown and no error callback.
                val file = storage.downloads().newCachedFile(url, 2)
                file?.let { newFile ->
                    // Views are touched on the main thread only; this runs on an io thread.
                    AndroidSchedulers.mainThread().scheduleDirect { showProgress() }
                    // An existing cached file is reused without another download. Only a missing
                    // file goes to the downloader, whose result must emit the same (url, file)
                    // pair type.
                    if (!newFile.exists()) {
                        AsyncFileDownloader.download(
                            url,
                            newFile,
                            HttpClientFactory.createHttpClient()
                        )
                    } else {
                        ReplaySubject.just(Pair(url, newFile))
                    }
                } ?: ReplaySubject.empty<Pair<String, File>>()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (_, dataFile) ->

                try {
                    loadPage(FileInputStream(dataFile), page)
                } catch (e: Exception) {
                    Log.e("SnappiiPdfFormView", e.message, e)
                    Toast.makeText(getContext(), "Can't show PDF file", Toast.LENGTH_LONG).show()
                    try {
                        // Deleting the file that failed to render makes a later loadPage for the
                        // same url download it again, instead of finding it through exists() and
                        // failing the same way.
                        dataFile.delete()
                    } catch (e: Exception) {
                        Log.e("SnappiiPdfFormView", e.message, e)
                    }
                }
                // Runs after both a successful render and a caught rendering failure, so the
                // progress bar is hidden on either path.
                hideProgress()
            }, {
                // Failures in storage or downloading arrive here. They hide the progress bar and
                // are logged only, without the toast that rendering failures show.
                hideProgress()
                Log.e("Pdf loading", it.message, it)
            })
    }

    fun showProgress() {
        // The first call adds a ProgressBar centered in this layout, sized from the
        // pdf_form_progress dimension resources. Later calls only make the existing bar visible
        // again.
        if (progressView == null) {
            progressView = ProgressBar(context)
            addView(
                progressView, FrameLayout.LayoutParams(
                    context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_width),
                    context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_height),
                    Gravity.CENTER
                )
            )
        }
        progressView.setVisible(true)
    }

    fun hideProgress() {
        progressView.setVisible(false)
    }

    fun recycle() {
        // Any active load is disposed before pdfView is recycled, so a late result cannot try to
        // render into a recycled view.
        pdfLoadSubscription?.let { if (!it.isDisposed) it.dispose() }
        pdfView.recycle()
    }

    /**
     * Branches are tested in order, so a view matching more than one listed type gets the first
     * matching overlay. Every branch sets the overlay's frame from control.pdfFrame and adds it
     * through addOverlay together with its binder.
     */
    fun bind(sView: SView<SValue>, control: PdfControl): PdfOverlayBinder<*> {
        // The control must also be a Control; if it is not, this cast throws before any overlay is
        // created.
        val key = (control as Control).controlId
        val binder = when (sView) {
            is STextInputView -> {

                val pdfOverlay = TextInputPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.inputType = sView.inputType
                    pdfOverlay.gravity = sView.gravity
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }

                TextPdfOverlayBinder(sView, pdfOverlay).also {
                    // Of all the branches, only the text binder gets afterCreate, and it is called
                    // before the overlay is added.
                    it.afterCreate()
                    addOverlay(pdfOverlay, it)
                }
            }

            is SBooleanInputView -> {
                val pdfOverlay = CheckboxPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }

                SBooleanInputViewPdfOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
            is SRadioInputView -> {
                val pdfOverlay = RadioPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                SRadioInputViewPdfOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }

            is ImageIconInputView -> {

                val pdfOverlay = ImagePdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                // The binder is chosen from the value held at bind time. A view whose value is not
                // an SFileValue at that moment gets a ClickableOverlayBinder instead of a file
                // binder.
                if (sView.getValue() is SFileValue) {
                    @Suppress("UNCHECKED_CAST")
                    ImageFileOverlayBinder(sView as SView<SFileValue>, pdfOverlay).also {
                        addOverlay(pdfOverlay, it)
                    }
                } else {
                    ClickableOverlayBinder(sView, pdfOverlay).also {
                        addOverlay(pdfOverlay, it)
                    }
                }
            }
            is SImageView -> {

                val pdfOverlay = StaticImagePdfOverlay()
                    .let { pdfOverlay ->
                        pdfOverlay.setFrame(control.pdfFrame)
                        pdfOverlay
                    }
                ImageOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
            is SMultiChoiceView -> {

                val pdfOverlay = DropdownPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                ClickableOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
            is SSectionBreakerView -> {
                val pdfOverlay = BreakerPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                BreakerOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
            is SSimpleLabelView -> {

                val pdfOverlay = TextPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                TextLabelOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
            else -> {

                val pdfOverlay = TextButtonPdfOverlay().let { pdfOverlay ->
                    pdfOverlay.setFrame(control.pdfFrame)
                    pdfOverlay
                }
                ClickableOverlayBinder(sView, pdfOverlay).also {
                    addOverlay(pdfOverlay, it)
                }
            }
        }
        // The binder is stored after its overlay has been added. put replaces any binder already
        // stored for the same control id.
        binders.put(key, binder)

        return binder
    }

    /**
     * Returns null for a control id that was never passed to bind.
     */
    fun getBinder(controlId: String): PdfOverlayBinder<*>? {
        return binders[controlId]
    }

    companion object
}
