/*
 * Pages are built lazily as the ViewPager asks for them. instantiateItem builds a FormLayout for a
 * position, records its views and layout under that position, and tells the listener before and
 * after. destroyItem drops those records and recycles any PDF view. getItemPosition returns
 * POSITION_NONE, so every notifyDataSetChanged, whether from added pages or a mode switch, makes
 * the pager destroy and rebuild the pages it holds. As a result the per-page maps only hold pages
 * that are currently built.
 */
package com.solrafen.snappii.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.PdfForm;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.form.FormLayout;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.pdf.FormMode;
import com.solrafen.snappii.ui.view.pdf.SnappiiPdfFormView;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One {@link FormLayout} per page of the form, with a view from the factory for each control of
 * the page; in PDF mode the page shows its page of the form's PDF and the views drive its overlays.
 */
public class FormPageAdapter extends BaseFormPageAdapter {
    private final SViewFactory factory;
    private final List<SnappiiPage> pages = new ArrayList<>();
    /**
     * Keyed by page position, with entries only for pages currently built, so getViewsOnPage
     * returns an empty list for every other page.
     */
    private final Map<Integer, List<SView>> viewsByPage = new HashMap<>();
    private final Map<Integer, FormLayout> layouts = new HashMap<>();
    private SFormValue formValue;
    private Listener listener;
    private FormMode mode = FormMode.FORM;

    public FormPageAdapter(SViewFactory factory) {
        this.factory = factory;
    }

    public void addPageAll(List<SnappiiPage> pages) {
        if (pages != null) {
            this.pages.addAll(pages);
        }
        notifyDataSetChanged();
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Rebuilds the pages in the other mode. */
    public void switchMode(FormMode mode) {
        // The same mode does nothing. A change calls notifyDataSetChanged, which together with
        // POSITION_NONE rebuilds every live page in the new mode.
        if (this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    public FormMode getMode() {
        return mode;
    }

    /**
     * Only built pages add views, and pages the pager has not instantiated add nothing.
     */
    public List<SView> getAttachedViews() {
        List<SView> result = new ArrayList<>();
        for (int page = 0; page < pages.size(); page++) {
            result.addAll(getViewsOnPage(page));
        }
        return result;
    }

    @Override
    public List<SView> getViewsOnPage(int page) {
        List<SView> views = viewsByPage.get(page);
        // Returns a copy, so callers cannot change the stored list.
        return views == null ? new ArrayList<>() : new ArrayList<>(views);
    }

    public List<SnappiiPage> getAllPage() {
        // Returns the adapter's own list, not a copy.
        return pages;
    }

    public SnappiiPage getPage(int page) {
        return pages.get(page);
    }

    /** The PDF page of a built page in PDF mode, else null. */
    public SnappiiPdfFormView getPdfView(int page) {
        FormLayout layout = layouts.get(page);
        return layout == null ? null : layout.getPdfView();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }
        // The PDF layout is chosen only when the listener is a FormView whose control is a
        // PdfForm. With any other listener, or none, the page is a plain form.
        boolean pdfForm = listener instanceof FormView && ((FormView) listener).getControl() instanceof PdfForm;
        FormLayout layout = new FormLayout(container.getContext(), pdfForm, mode == FormMode.PDF);
        layout.setTag(position);
        List<SView> views = new ArrayList<>();
        for (Control control : pages.get(position).getControls()) {
            SView view = factory.createView(control);
            // A control for which the factory returns null gets no view and is left out of the
            // page.
            if (view != null) {
                views.add(view);
                layout.addControlView((View) view);
            }
        }
        // A rebuilt position replaces its earlier entries.
        viewsByPage.put(position, views);
        layouts.put(position, layout);
        container.addView(layout);
        if (listener != null) {
            listener.onPageCreated(this, position, layout);
        }
        // Loading starts after onPageCreated, once the listener has seen the layout. The pager
        // position doubles as the PDF page index, so page 0 shows the PDF's page 0.
        if (pdfForm && mode == FormMode.PDF) {
            layout.getPdfView().loadPage(((PdfForm) ((FormView) listener).getControl()).getPdfUrl(), position);
        }
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        FormLayout layout = (FormLayout) object;
        // Records are dropped only while they still belong to this layout, so a newer layout
        // already built for the same position keeps its entries.
        if (layouts.get(position) == layout) {
            layouts.remove(position);
            viewsByPage.remove(position);
        }
        // The PDF view is recycled whenever present, whether or not the map check above matched.
        if (layout.getPdfView() != null) {
            layout.getPdfView().recycle();
        }
        container.removeView(layout);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes every page count as removed on notifyDataSetChanged, which forces a
        // rebuild.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }
}
