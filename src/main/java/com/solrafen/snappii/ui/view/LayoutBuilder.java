package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solrafen.snappii.config.controls.Control;

import java.util.List;

/**
 * Lays out the views of a list of controls (a list cell, a map popup) one below the other.
 */
public class LayoutBuilder {

    /** Told of each control view as it is created. */
    public interface ViewCreatedListener {
        void onViewCreated(SView view);
    }

    /**
     * Adds a view from the factory for each control that has one, in order, to the given
     * container, or to a new vertical layout when it is null. With wrapContent the layout is as
     * high as its views, else it fills its parent. Returns the layout.
     */
    public ViewGroup buildLayout(List<Control> controls, Context context, ViewGroup container,
                                 boolean wrapContent, SViewFactory factory, ViewCreatedListener listener) {
        // A given container keeps its own layout params; wrapContent only shapes a new layout.
        ViewGroup layout = container;
        if (layout == null) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
            layout = linearLayout;
        }
        for (Control control : controls) {
            SView view = factory.createView(control);
            // Controls the factory makes no view for are skipped, and the listener isn't told of
            // them.
            if (view == null) {
                continue;
            }
            // Each view fills the width and is as high as its content, whatever the container.
            layout.addView((View) view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (listener != null) {
                // Called after the view is added, so it already has its parent.
                listener.onViewCreated(view);
            }
        }
        return layout;
    }
}
