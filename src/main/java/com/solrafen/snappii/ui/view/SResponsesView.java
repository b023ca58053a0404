/*
 * Shows a question's text in the title view and then asks the requestor for its responses. Each
 * successful reply replaces the rows below the first child with one adapter-built row per
 * response. A failed request is only logged, so rows from an earlier reply stay in place.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.ui.adapters.ResponseArrayAdapter;
import com.solrafen.snappii.values.SResponseValue;

import java.util.List;

import timber.log.Timber;

/**
 * The screen of a community question that SCommunityView opens ("question-item"): the question's
 * text, then its responses from the server, one row each.
 */
public class SResponsesView extends SBaseControlView<SResponseValue> {
    private final NewSnappiiRequestor requestor;

    public SResponsesView(Context context, Control control, NewSnappiiRequestor requestor) {
        super(context, control);
        this.requestor = requestor;
        // Vertical, so the title sits above the response rows.
        setOrientation(VERTICAL);
        // Stretches the title across the full width of the layout.
        titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void showValue(SResponseValue value) {
        titleView.setText(value.getTextValue());
        titleView.setVisibility(VISIBLE);
        // Every showValue starts a new request, and the rows are filled in later on the handler's
        // success callback.
        requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>() {
            @Override
            public void onSuccess(List<CommunityResponse> responses) {
                // Drops every child after the first, so rows from an earlier reply do not pile up;
                // with one title plus 3 old rows this is removeViews(1, 3).
                removeViews(1, getChildCount() - 1);
                ResponseArrayAdapter adapter = new ResponseArrayAdapter(getContext(), responses);
                // The adapter builds each row with no recycled view, and the rows are added
                // straight into this layout rather than into a list view.
                for (int i = 0; i < adapter.getCount(); i++) {
                    addView(adapter.getView(i, null, SResponsesView.this));
                }
            }

            @Override
            public void onError(Exception e) {
                Timber.e(e);
            }
        });
    }
}
