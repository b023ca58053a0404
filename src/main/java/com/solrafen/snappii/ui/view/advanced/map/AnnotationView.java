/*
 * Builds a popup panel from a list of controls and fills it with one map item's data. The
 * constructor builds an SView per control through the app's layout builder and records each in
 * views by control id. setValues then creates a value for each control from the item's datasource
 * item, puts it in the control's view and in the form value, refreshes views, and runs a new
 * formulas manager. That manager's listeners write recalculated values, enabled state and
 * visibility back into the same views. Clicks on clickable views go to the Listener together with
 * the last form value.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.formulas.ControlValueFormulasManager;
import com.solrafen.snappii.formulas.ResultHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SButtonListener;
import com.solrafen.snappii.ui.view.SClickable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AnnotationView implements SButtonListener {
    private final MapAnnotationDrawable annotationDrawable;
    private final FrameLayout containerLayout;
    private final View view;
    /**
     * Control id to built view. It is filled only by the layout builder callback, so a control the
     * builder made no view for has no entry and is skipped in setValues.
     */
    private Map<String, SView> views = new HashMap<>();
    private List<Control> annotationControls;
    /**
     * Set by setValues and passed to the listener on clicks; null until the first setValues call.
     */
    private SFormValue formValue;
    private Listener listener;

    public AnnotationView(List<Control> annotationControls,
                          SViewFactory viewFactory,
                          View view,
                          MapAnnotationDrawable annotationDrawable,
                          int containerLayoutWidth,
                          int containerLayoutHeight) {
        this.annotationControls = annotationControls;
        this.view = view;
        this.annotationDrawable = annotationDrawable;
        // Looked up before buildViews and setContainerLayoutParams, which both use this layer.
        this.containerLayout = this.view.findViewById(R.id.map_annotation_layer);
        buildViews(viewFactory);
        setContainerLayoutParams(containerLayoutWidth, containerLayoutHeight);
    }

    public View getView() {
        return view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void buildViews(SViewFactory viewFactory) {
        ViewGroup controlsView = SnappiiApplication.getInstance().getAppModule().getLayoutBuilder().buildLayout(annotationControls,
                view.getContext(),
                null,
                true,
                viewFactory,
                new LayoutBuilder.ViewCreatedListener() {
                    @Override
                    public void onViewCreated(SView view) {
                        // Keyed by control id; a second view with the same id replaces the first.
                        views.put(view.getControlId(), view);
                    }
                });
        ViewUtils.replaceView(containerLayout, controlsView);
    }

    private void setContainerLayoutParams(int width, int height) {
        containerLayout.getLayoutParams().height = height;
        containerLayout.getLayoutParams().width = width;
    }

    public void setValues(SFormValue formValue) {
        this.formValue = formValue;

        for (Control control : annotationControls) {
            SView annotationSView = views.get(control.getControlId());
            if (annotationSView == null) {
                continue;
            }
            // Every control reads from the same datasource item of the given form value.
            DatasourceItem datasourceItem = formValue.getDatasourceItem();
            SValue value = SValueFactory.createControlValue(control, datasourceItem);
            // A null value is only logged: the view keeps whatever it showed before, and nothing
            // is added to the form value.
            if (value == null) {
                Timber.e("Datasource value for " + control.getControlId() + " is null");
            } else {
                annotationSView.setValue(value);
                // Adding the value to the form value makes it available to the formulas manager
                // run at the end.
                formValue.addControlValue(value);
            }
            // The click listener and favorites item are set on every call, so a reused popup
            // follows the newest item.
            if (annotationSView instanceof SClickable) {
                ((SClickable) annotationSView).setSButtonClickListener(this);
            }
            if (annotationSView instanceof SAddToFavoritesButtonView) {
                ((SAddToFavoritesButtonView) annotationSView).setDatasourceItem(datasourceItem);
            }
            if (annotationSView instanceof SChartsView) {
                ((SChartsView) annotationSView).refresh();
            }
        }
        // This second pass covers all built views, not only those matching annotationControls;
        // chart views refreshed above are refreshed again here only if they also implement
        // Refreshable.
        for (SView annotationSView : views.values()) {
            if (annotationSView instanceof Refreshable) {
                ((Refreshable) annotationSView).refresh();
            }
        }
        performCalculations(formValue);
    }

    private void performCalculations(SFormValue formValue) {
        // A new manager is made on each setValues call, bound to this call's form value. Its
        // listeners share the views map so results land in the shown views.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(annotationControls, formValue);
        formulasManager.setValueRecalculatedListener(new ValueRecalculatedListener(formulasManager, views));
        formulasManager.setEnableRecalculatedListener(new EnableRecalculatedListener(formValue, views));
        formulasManager.setShowRecalculatedListener(new ShowRecalculatedListener(views));
        // Listeners must be set before recalculateAll, since they are the only path by which
        // results reach the views.
        formulasManager.setEnabled(false);
        formulasManager.recalculateAll();
        formulasManager.setEnabled(true);
    }

    public void setOrientation(int orientation) {
        annotationDrawable.setOrientation(orientation);
        // The background is set again after the orientation change. The padding is copied from the
        // drawable so the content sits inside the drawable's padded area.
        ViewUtils.setBackgroundDrawable(view, annotationDrawable);

        Rect rect = annotationDrawable.getPadding();
        view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public boolean onSButtonClick(SView sView) {
        // Returns true whether or not a listener is set.
        if (listener != null) {
            listener.onViewClick(sView, formValue);
        }
        return true;
    }

    private class ShowRecalculatedListener implements ResultHandler.OnShowRecalculatedListener {

        private final Map<String, SView> annotationViews;

        public ShowRecalculatedListener(Map<String, SView> annotationViews) {
            this.annotationViews = annotationViews;
        }


        @Override
        public void showRecalculated(String controlId, boolean isVisible) {
            // Controls with no built view are ignored.
            SView annotationView = annotationViews.get(controlId);
            if (annotationView != null) {
                annotationView.setVisible(isVisible);
            }
        }
    }

    private class EnableRecalculatedListener implements ResultHandler.OnEnableRecalculatedListener {
        private final SFormValue annotationFormValue;

        private final Map<String, SView> annotationViews;

        public EnableRecalculatedListener(SFormValue annotationFormValue, Map<String, SView> annotationViews) {
            this.annotationFormValue = annotationFormValue;
            this.annotationViews = annotationViews;
        }

        @Override
        public void enableRecalculated(String controlId, boolean enabled) {
            SValue value = annotationFormValue.getValueByControlId(controlId);
            SView annotationView = annotationViews.get(controlId);
            // A control with no view counts as visible.
            boolean fieldVisible = annotationView == null || annotationView.isVisible();
            if (value != null) {
                // The value is enabled only when the formula enables it and its view is visible.
                // If the formula enables a control whose view is hidden, the value is disabled,
                // while the view itself still gets true.
                value.setEnabled(enabled && fieldVisible);
            }
            if (annotationView != null) {
                annotationView.setViewEnabled(enabled);
            }
        }
    }

    private class ValueRecalculatedListener implements ResultHandler.OnValueRecalculatedListener {
        private final ControlValueFormulasManager formulasManager;
        private final Map<String, SView> annotationViews;

        public ValueRecalculatedListener(ControlValueFormulasManager formulasManager, Map<String, SView> annotationViews) {
            this.formulasManager = formulasManager;
            this.annotationViews = annotationViews;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            // Dependent formulas are recalculated from the new value before the view shows it.
            formulasManager.recalculateDependentCalc(value);
            // A control with no built view has nothing to show.
            SView annotationView = annotationViews.get(controlId);
            if (annotationView != null) {
                annotationView.setValue(value);
            }
        }
    }

    /**
     * Implemented by the owner to react to taps on clickable controls inside the popup.
     */
    interface Listener {
        void onViewClick(SView sView, SFormValue formValue);
    }
}
