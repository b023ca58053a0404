/*
 * Shows a dialog that listens to the microphone through Android's SpeechRecognizer while it is on
 * screen. Listening starts in onStart, and partial results are written into the dialog's text view
 * as they arrive. The final result or an error goes to the SpeechListener given to
 * Companion.newInstance, and either one closes the dialog. The recogniser is created once, at the
 * first onStart, and released in onDestroy. Title and button label travel in the fragment
 * arguments; the listener is kept only in a field.
 */
package com.solrafen.snappii.speechtotext;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Listens to the microphone through Android's speech recogniser while it shows; what was said
 * goes to the listener as text, and the dialog closes. Its button stops listening early, which
 * still delivers what was heard.
 */
public class SpeechToTextDialogFragment extends DialogFragment implements RecognitionListener {

    /**
     * Argument keys written by Companion.newInstance and read in onCreateDialog.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_STOP_LABEL = "stopLabel";

    /** Makes the dialog (the Kotlin-style companion of the class). */
    public static final Companion Companion = new Companion();

    /**
     * Set only by newInstance and not kept in the arguments; when it is null, results and errors
     * are dropped but the dialog still closes.
     */
    private SpeechListener listener;
    /**
     * Created in onStart and released and set back to null in onDestroy.
     */
    private SpeechRecognizer recognizer;
    private TextView heardView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        heardView = new TextView(requireContext());
        // 24 dp in pixels; at density 2 this gives 48 px on the sides and 24 px on top.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        heardView.setPadding(padding, padding / 2, padding, 0);
        // The positive button gets no listener here; its click is wired in the show listener
        // below.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setView(heardView)
                .setPositiveButton(requireArguments().getString(ARG_STOP_LABEL), null)
                .create();
        // The button only stops listening; the dialog closes when the results come.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> recognizer.stopListening()));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check lets a second onStart, after the dialog was hidden and shown again, keep
        // the running session instead of starting another.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(requireContext());
            recognizer.setRecognitionListener(this);
            // Free-form model with partial results turned on, so onPartialResults can show the
            // text while the user is still speaking.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(intent);
        }
    }

    @Override
    public void onDestroy() {
        if (recognizer != null) {
            // Releases the recogniser; setting the field to null keeps a later destroy from
            // touching it again.
            recognizer.destroy();
            recognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResults(Bundle results) {
        // Only the first candidate is delivered; the recogniser puts its most likely match first.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (listener != null && texts != null && !texts.isEmpty()) {
            listener.onSuccess(texts.get(0));
        }
        // Allowing state loss lets the dialog close even when the result comes after the activity
        // has saved its state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // heardView is checked because the dialog may not have been built yet when a partial
        // result arrives.
        if (heardView != null && texts != null && !texts.isEmpty()) {
            heardView.setText(texts.get(0));
        }
    }

    @Override
    public void onError(int error) {
        if (listener != null) {
            listener.onError(errorMessage(error));
        }
        // Every error closes the dialog too, so a new attempt needs a new dialog.
        dismissAllowingStateLoss();
    }

    private static String errorMessage(int error) {
        // Two pairs of codes share a message, for example both ERROR_NO_MATCH and
        // ERROR_SPEECH_TIMEOUT give "Nothing was recognised"; any code not listed gets the generic
        // message.
        switch (error) {
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "Nothing was recognised";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "No network for speech recognition";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Microphone permission is needed for speech to text";
            default:
                return "Speech recognition failed";
        }
    }

    /**
     * The remaining RecognitionListener callbacks are required by the interface and do nothing
     * here.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /** Gets what was said, or why nothing was. */
    public interface SpeechListener {
        void onSuccess(String text);

        void onError(String message);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Builds the fragment with title and button label in its arguments and the listener set
         * directly on the field.
         */
        public SpeechToTextDialogFragment newInstance(String title, String stopLabel, SpeechListener listener) {
            SpeechToTextDialogFragment fragment = new SpeechToTextDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_STOP_LABEL, stopLabel);
            fragment.setArguments(args);
            fragment.listener = listener;
            return fragment;
        }
    }
}
