package com.solrafen.snappii.ui.adapters;

import androidx.viewpager.widget.PagerAdapter;

import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.form.FormLayout;

import java.util.List;

/** Builds the pages of a form and tells its listener when a page is being built and is built. */
public abstract class BaseFormPageAdapter extends PagerAdapter {

    /** The views of a built page; empty when the page is not built. */
    public abstract List<SView> getViewsOnPage(int page);

    public interface Listener {
        /**
         * Called before the page's views are built; onPageCreated follows with the built layout
         * for the same page index.
         */
        void onPageCreationStarted(BaseFormPageAdapter adapter, int pageNum);

        void onPageCreated(BaseFormPageAdapter adapter, int position, FormLayout formLayout);
    }
}
