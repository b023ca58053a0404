// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: the link between one overlay on the page and what fills it.
package com.snappii.library.pdf

/**
 * Keeps one overlay in step with its source of type [T]; [PdfFormView.addOverlay] takes it with
 * the overlay.
 */
abstract class PdfOverlayBinder<T> {

    /** Copies the source's current state into the overlay. */
    abstract fun syncOverlay()
}
