package com.solrafen.snappii.ui.view;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

/** Shows the pages of a form, one at a time. */
public interface IViewPager {
    /**
     * The index of the page on screen, in the same numbering as setCurrentPage and getPageView.
     */
    int getCurrentPage();

    void setCurrentPage(int page);

    /** The built page, or null when it is not built. */
    FormLayout getPageView(int page);

    void setAdapter(FormPageAdapter adapter);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
