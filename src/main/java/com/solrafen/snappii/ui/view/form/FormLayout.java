package com.solrafen.snappii.ui.view.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;

/**
 * One page of a form: its control views stacked in a scroll view, or in PDF mode the PDF page
 * (the control views are then kept hidden and drive the overlays).
 */
public class FormLayout extends FrameLayout {
    private final ScrollView scrollView;
    private final LinearLayout content;
    private final SnappiiPdfFormView pdfView;

    /** A page of a PDF form has the PDF page in both modes (FormView binds its overlays), shown in PDF mode. */
    public FormLayout(Context context, boolean pdfForm, boolean pdfMode) {
        super(context);
        scrollView = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The content wraps its height so it can grow past the screen and be scrolled.
        scrollView.addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Both children stay attached and only visibility picks the mode, so the hidden control
        // views keep their values and can still drive the PDF overlays.
        if (pdfForm) {
            pdfView = new SnappiiPdfFormView(context);
            addView(pdfView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            (pdfMode ? scrollView : pdfView).setVisibility(View.GONE);
        } else {
            pdfView = null;
        }
    }

    /** Adds a control view below the others. */
    public void addControlView(View view) {
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Asks for a new layout pass and a redraw of the stacked controls, for when their size or
     * visibility changed.
     */
    public void refreshFormLayout() {
        content.requestLayout();
        content.invalidate();
    }

    /**
     * Jumps without animation, where scrollFormToY animates; both move only the scroll view, never
     * the PDF page.
     */
    public void jumpFormToY(int y) {
        scrollView.scrollTo(0, y);
    }

    public void scrollFormToY(int y) {
        scrollView.smoothScrollTo(0, y);
    }

    public int getFormScrollY() {
        return scrollView.getScrollY();
    }

    /** The PDF page of a PDF form, else null. */
    public SnappiiPdfFormView getPdfView() {
        return pdfView;
    }
}
