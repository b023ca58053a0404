package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

/**
 * A view that hands its value over only when asked (e.g. text still being typed).
 */
public interface LazyView {

    /**
     * The value arrives through the callback, which may run after this call has returned.
     */
    void getLazyValue(LazyValueCallback callback);

    /**
     * Receives the value of a lazy view.
     */
    interface LazyValueCallback {
        void onValueReceived(SValue value);
    }
}
