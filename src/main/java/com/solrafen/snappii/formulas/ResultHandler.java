package com.solrafen.snappii.formulas;

import com.solrafen.snappii.values.SValue;

/**
 * The listeners to which ControlValueFormulasManager reports the results of formulas.
 */
public final class ResultHandler {

    /**
     * Only holds the listener interfaces; it is never instantiated.
     */
    private ResultHandler() {
    }

    /** A control's value formula gave a new value (already stored in the form value). */
    public interface OnValueRecalculatedListener {
        void valueRecalculated(String controlId, SValue value);
    }

    /** A control's default-value formula gave a new default (stored while the value is a default). */
    public interface OnDefaultValueRecalculatedListener {
        void defaultValueRecalculated(String controlId, SValue value);
    }

    /**
     * A control is to be enabled or disabled after its formula was recalculated.
     */
    public interface OnEnableRecalculatedListener {
        void enableRecalculated(String controlId, boolean isEnabled);
    }

    /**
     * A control is to be shown or hidden after its formula was recalculated.
     */
    public interface OnShowRecalculatedListener {
        void showRecalculated(String controlId, boolean isShown);
    }

    /** A page (tab) of a container is to be shown or hidden. */
    public interface OnShowListRecalculatedListener {
        void showListRecalculated(String controlId, String listId, boolean isShown);
    }

    /** A field that a file upload input sends along got a new value. */
    public interface OnItemListValueRecalculatedListener {
        void itemListValueRecalculated(String controlId, String field, SValue value);
    }
}
