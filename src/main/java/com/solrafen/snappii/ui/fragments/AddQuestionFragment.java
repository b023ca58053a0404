/*
 * Builds an alert dialog around a single text box. OK passes the typed text to post, which drops
 * blank input and sends the question through the requestor. On success post runs the optional
 * callback; on failure it toasts the error message.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog where the user types a community question; it is posted and the callback runs on success.
 */
public class AddQuestionFragment extends DialogFragment {
    /**
     * Must be set before the user confirms non-blank text, because post calls it without a null
     * check.
     */
    private NewSnappiiRequestor requestor;
    private Runnable callback;

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Optional; when it is null, a successful post does nothing further.
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText text = new EditText(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(Utils.getLocalString("askButton", "Ask"))
                .setView(text)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), (d, w) -> post(text.getText().toString()))
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .create();
    }

    private void post(String question) {
        // Empty or whitespace-only text sends no request and runs no callback.
        if (StringUtils.isBlank(question)) {
            return;
        }
        // The application context is taken now, while the dialog's button is handled, so the error
        // toast in the later callback does not have to call getActivity() again.
        android.content.Context context = getActivity().getApplicationContext();
        requestor.addQuestion(question, new AsyncHandler<CommunityQuestion>() {
            @Override
            public void onSuccess(CommunityQuestion result) {
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onError(Exception e) {
                // The toast shows the exception's own message, which is blank when the exception
                // carries none.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
