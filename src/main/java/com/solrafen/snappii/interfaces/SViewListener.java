package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * Told when a control's value changes.
 */
public interface SViewListener {

    /** A listener that wants nothing. */
    SViewListener DUMMY = new SViewListener() {
        // Ignores every value. Because wantReceive returns false, senders can skip it.
        @Override
        public void onValueChanged(SValue value) {
        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    };

    /**
     * value is the control's new value.
     */
    void onValueChanged(SValue value);

    /** False while changes should not be reported (e.g. while values are pushed into views). */
    boolean wantReceive();
}
