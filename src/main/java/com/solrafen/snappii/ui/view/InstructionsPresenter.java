package com.solrafen.snappii.ui.view;

import android.view.View;
import android.widget.ImageView;

/**
 * Shows or hides the error mark of an input (an icon at the end of the field).
 */
public class InstructionsPresenter {

    private final ImageView errorView;

    public InstructionsPresenter(ImageView errorView) {
        this.errorView = errorView;
    }

    public void showError() {
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        // GONE rather than INVISIBLE, so the field takes back the icon's space.
        errorView.setVisibility(View.GONE);
    }
}
