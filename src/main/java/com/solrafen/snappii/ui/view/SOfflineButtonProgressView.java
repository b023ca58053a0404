/*
 * Mirrors the offline-data state in a checkbox and an indeterminate spinner. A tap only asks
 * DataPreloadManager to change the state, and the checked and loading flags then come back through
 * showValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.values.SOfflineDataPreloadValue;

/** Turns offline data on or off, with a spinner while the data loads. */
public class SOfflineButtonProgressView extends SBaseControlView<SOfflineDataPreloadValue> {
    private final CheckBox checkBox;
    private final ProgressBar progressBar;

    public SOfflineButtonProgressView(Context context, Control control) {
        super(context, control);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Hidden until a shown value reports that loading is in progress.
        progressBar.setVisibility(GONE);
        addWidget(progressBar);
        checkBox = new CheckBox(context);
        addWidget(checkBox);
        // The listener does not build or report a value itself; the new state reaches this view
        // only through a later showValue.
        checkBox.setOnClickListener(v -> DataPreloadManager.getInstance().changeOfflineState());
    }

    @Override
    protected void showValue(SOfflineDataPreloadValue value) {
        checkBox.setChecked(value.isChecked());
        progressBar.setVisibility(value.isLoadingInProgress() ? VISIBLE : GONE);
        // Disabled while loading, so the user cannot toggle the state again before the current
        // load ends.
        checkBox.setEnabled(!value.isLoadingInProgress());
    }
}
