package com.solrafen.snappii.ui.view.form;

import android.database.Observable;

import com.solrafen.snappii.values.SValue;

/** Passes a form's value, enabled and visibility changes on to its observing child views. */
public class ContainerDataObservable extends Observable<ContainerDataObserver> {

    public void notifyValueChanged(SValue value) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onValueChanged(value);
        }
    }

    public void notifyEnableChanged(String controlId, boolean enabled) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onEnableChanged(controlId, enabled);
        }
    }

    public void notifyVisibleChanged(String controlId, boolean visible) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onVisibleChanged(controlId, visible);
        }
    }
}
