// Part of the replacement for the app maker's PDF form library (com.snappii.library.pdf), which
// can't be had: the view helper its callers import.
package com.snappii.library.pdf

import android.view.View

/** Shows the view, or takes it out of the layout; does nothing on a null view. */
fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}
