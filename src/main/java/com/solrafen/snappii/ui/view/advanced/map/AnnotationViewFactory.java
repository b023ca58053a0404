package com.solrafen.snappii.ui.view.advanced.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.Utils;

/**
 * Makes the pin popup of a map control: its annotation controls on a bubble in the app's colours,
 * sized by the control's cell size (dp; 0 fits the content).
 */
public class AnnotationViewFactory {

    private final Context context;
    private final AdvancedMapControl control;
    private final Config config;
    private final SViewFactory viewFactory;
    private final AnnotationView.Listener listener;

    public AnnotationViewFactory(Context context, AdvancedMapControl control, Config config, SViewFactory viewFactory,
                                 AnnotationView.Listener listener) {
        this.context = context;
        this.control = control;
        this.config = config;
        this.viewFactory = viewFactory;
        this.listener = listener;
    }

    /** The popup over a map_cell view. */
    public AnnotationView create(View mapCellView) {
        AppTheme theme = config.getAppTheme();
        MapAnnotationDrawable drawable = new MapAnnotationDrawable(theme.getBackgroundColor(), theme.getForegroundColor(),
                Utils.getPixelsFromDp(context, 10), Utils.getPixelsFromDp(context, 8));
        AnnotationView annotationView = new AnnotationView(control.getAnnotationControls(), viewFactory, mapCellView,
                drawable, size(control.getCellViewWidth()), size(control.getCellViewHeight()));
        annotationView.setListener(listener);
        return annotationView;
    }

    private int size(int dp) {
        return dp > 0 ? Utils.getPixelsFromDp(context, dp) : ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}
