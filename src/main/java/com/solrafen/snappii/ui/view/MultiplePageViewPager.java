package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.view.form.FormLayout;

/** The pager of a form with several pages. */
public class MultiplePageViewPager extends ViewPager implements IViewPager {

    public MultiplePageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getCurrentPage() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentPage(int page) {
        setCurrentItem(page);
    }

    @Override
    public FormLayout getPageView(int page) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FormLayout && Integer.valueOf(page).equals(child.getTag())) {
                return (FormLayout) child;
            }
        }
        return null;
    }

    @Override
    public void setAdapter(FormPageAdapter adapter) {
        super.setAdapter(adapter);
    }
}
