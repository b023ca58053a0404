package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * Carries an activity request of a control and, once the activity returns, its result.
 */
public class SBundle {

    private final String controlId;
    /**
     * Made once; callers fill the request extras in place through getBundle.
     */
    private final Bundle bundle = new Bundle();
    /**
     * Stays 0 with null data until the result arrives; 0 equals Activity.RESULT_CANCELED.
     */
    private int resultCode;
    private Intent data;

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    /** Extras of the request, such as activityResultType. */
    public Bundle getBundle() {
        return bundle;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "SBundle{controlId=" + controlId + ", bundle=" + bundle + ", resultCode=" + resultCode
                + ", data=" + data + "}";
    }
}
