package com.solrafen.snappii.ui.view.PDFForms.actions;

import android.app.Activity;
import android.content.Context;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

/**
 * Fills one PDF field with what another activity returns: {@link #run()} starts the activity,
 * {@link #setExternalValue(Object)} turns its result into the field's text.
 */
public abstract class SetValueFromActivityAction {

    /** Told when the action starts and when it has the field's new value. */
    public interface Listener {
        void onActionStarted(SetValueFromActivityAction action);

        void onValueChanged(SetValueFromActivityAction action, String value);
    }

    private final Context context;
    private final String controlId;
    private final PdfField itemOptions;
    private final String parentControlId;
    private Listener listener;

    public SetValueFromActivityAction(Context context, String controlId, PdfField itemOptions, String parentControlId) {
        this.context = context;
        this.controlId = controlId;
        this.itemOptions = itemOptions;
        this.parentControlId = parentControlId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public String getControlId() {
        return controlId;
    }

    /** The control whose view takes the activity's result. */
    public String getParentControlId() {
        return parentControlId;
    }

    public PdfField getItemOptions() {
        return itemOptions;
    }

    /** The activity that starts the other one; its result comes back through the ActivityResultBus. */
    protected Activity getActivityStarter() {
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        return (Activity) context;
    }

    public abstract int getIcon();

    /**
     * Subclasses turn the returned result into text; the listener only hears of it through
     * notifyValueChanged.
     */
    public abstract void setExternalValue(Object value);

    /** Starts the action; subclasses then start their activity. */
    public void run() {
        // The listener is optional: with none set, run and notifyValueChanged only do their own
        // part.
        if (listener != null) {
            listener.onActionStarted(this);
        }
    }

    /**
     * Passes the field's new text to the listener, if one is set.
     */
    protected void notifyValueChanged(String value) {
        if (listener != null) {
            listener.onValueChanged(this, value);
        }
    }
}
