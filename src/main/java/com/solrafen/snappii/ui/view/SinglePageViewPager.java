/*
 * Acts as an IViewPager with one page. It has the FormPageAdapter instantiate page 0 straight into
 * the given parent, rebuilds that page whenever the adapter reports a data change, and tells the
 * page-change listener that page 0 is selected after each build. The current page is always 0, and
 * requests to change it are ignored.
 */
package com.solrafen.snappii.ui.view;

import android.database.DataSetObserver;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

/** Shows the only page of a form straight in the given parent; the page counts as selected once built. */
public class SinglePageViewPager implements IViewPager {
    private final ViewGroup parent;
    private FormPageAdapter adapter;
    private FormLayout page;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Registered on the current adapter, so a data-change notice from it destroys and rebuilds the
     * page.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            build();
        }
    };

    public SinglePageViewPager(ViewGroup parent) {
        this.parent = parent;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int page) {
    }

    @Override
    public FormLayout getPageView(int page) {
        // Any index other than 0 gives null, and so does 0 before a build or when the adapter has
        // no pages.
        return page == 0 ? this.page : null;
    }

    @Override
    public void setAdapter(FormPageAdapter adapter) {
        // The old adapter is unhooked and its page destroyed before the field changes, because
        // removePage calls destroyItem on the adapter held in that field.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            removePage();
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            build();
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void build() {
        removePage();
        // An adapter with no pages leaves no page and sends no selection callback.
        if (adapter.getCount() == 0) {
            return;
        }
        // startUpdate and finishUpdate bracket instantiateItem, as the PagerAdapter contract
        // expects.
        adapter.startUpdate(parent);
        page = (FormLayout) adapter.instantiateItem(parent, 0);
        adapter.finishUpdate(parent);
        if (listener != null) {
            // A listener set after a build gets no callback until the next build.
            listener.onPageSelected(0);
        }
    }

    private void removePage() {
        if (page != null) {
            // Destroys the page with position 0 and the object that instantiateItem returned.
            adapter.destroyItem(parent, 0, page);
            page = null;
        }
    }
}
