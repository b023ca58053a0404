/*
 * Tests the text field: typed text reaching the form after a pause, the required state, the
 * keyboard and mask of each data type, currency display, speech input and an empty phone field.
 * Most tests use fields of the sample form and read back what the form holds through sent, while
 * field builds a standalone view for one data type. Time passes only by idling the main looper, so
 * the pause the field waits for can be measured to the millisecond.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.DialogFragment;

import com.snappii.construction_photos_app.R;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.speechtotext.SpeechToTextDialogFragment;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class STextInputViewTest {

    @Rule
    public InputApp app = new InputApp();

    /**
     * Gives the text the form itself holds for the control, or null if the form has no value for
     * it.
     */
    private String sent(String controlId) {
        SValue value = app.form().getValue().getValueByControlId(controlId);
        return value == null ? null : value.getTextValue();
    }

    /**
     * The speech dialog is found by its class name as tag, and is null once removed.
     */
    private DialogFragment speechDialog() {
        return (DialogFragment) app.main.getSupportFragmentManager().findFragmentByTag(SpeechToTextDialogFragment.class.getName());
    }

    /**
     * Builds a field outside any form with control id t and an empty value for typed text to go
     * into.
     */
    private STextInputView field(String dataType) {
        STextInputView view = (STextInputView) STextInputView.createView(app.main, (TextInput) Config.createGson()
                .fromJson("{\"type\": \"text\", \"controlId\": \"t\", \"dataType\": \"" + dataType + "\"}", Control.class));
        view.setValue(new SValue("t"));
        return view;
    }

    @Test
    public void typedTextReachesTheFormAPauseAfterTheLastKeyAndAWrongEmailShowsItsError() {
        STextInputView view = app.field("project-email");
        view.editText.setText("bob");
        InputApp.idle(699);
        // At 699 ms the text has not reached the form; one more millisecond, 700 in all, sends it.
        assertNotEquals("bob", sent("project-email"));
        InputApp.idle(1);
        assertEquals("bob", sent("project-email"));
        // bob is not an email address, so the error icon shows.
        assertEquals(View.VISIBLE, view.findViewById(R.id.input_error_icon).getVisibility());

        view.editText.setText("bob@site.com");
        InputApp.idle(700);
        assertEquals("bob@site.com", sent("project-email"));
        assertEquals(View.GONE, view.findViewById(R.id.input_error_icon).getVisibility());
    }

    @Test
    public void typingIsUserInputSoLeavingTheFormOffersToSaveIt() {
        FormView form = app.form();
        assertFalse(form.hasUserInput());
        STextInputView name = app.field("project-name");
        // An empty required field needs the required state; typing clears it and marks the form as
        // changed.
        assertTrue("required and empty", name.needRequiredState());
        name.editText.setText("Bridge");
        assertFalse(name.needRequiredState());
        assertTrue(form.hasUserInput());
    }

    @Test
    public void eachDataTypeGetsItsKeyboardAndMask() {
        STextInputView ssn = field("SSN");
        ssn.editText.setText("123456789");
        // Nine digits are shown in SSN groups of 3, 2 and 4 split by dashes.
        assertEquals("123-45-6789", ssn.getValue().getTextValue());
        STextInputView zip = field("ZIP");
        zip.editText.setText("12345");
        assertEquals("12345", zip.getText().toString());
        zip.editText.append("6789");
        // Five ZIP digits stay plain; four more insert a dash after the fifth.
        assertEquals("12345-6789", zip.getText().toString());

        // Masking compares only the class or variation bits, so other flags set alongside don't
        // matter.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field("NUMBER").getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_PHONE, field("PHONE").getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field("PASSWORD").getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void aCurrencyFieldEditsThePlainNumberAndShowsMoneyWhenLeft() {
        STextInputView view = app.field("project-budget");
        view.editText.requestFocus();
        view.editText.setText("1234.5");
        view.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done takes the focus away, and the field then shows the amount as dollars with grouping
        // and two decimals.
        assertFalse(view.editText.hasFocus());
        assertEquals("$1,234.50", view.getText().toString());
        InputApp.idle(700);
        // The form still gets the plain number as typed, after the same 700 ms pause.
        assertEquals("1234.5", sent("project-budget"));

        view.editText.requestFocus();
        // Refocusing drops the dollar sign and comma but keeps two decimals.
        assertEquals("1234.50", view.getText().toString());
        // A negative amount puts the minus before the dollar sign.
        assertEquals("-$5.25", Utils.convertBigDecimalToCurrency("-5.25"));
    }

    @Test
    public void spokenTextGoesInAtTheCursorAndLeavingCloseTheDialog() {
        // With audio permission granted the speech dialog opens without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        STextInputView view = app.field("project-notes");
        view.editText.setText("Roof  done");
        // Cursor 5 sits between the two spaces of "Roof  done", so inserting tiles there gives
        // "Roof tiles done".
        view.editText.setSelection(5);

        view.afterTextGroup.getChildAt(0).performClick();
        InputApp.settle();
        DialogFragment dialog = speechDialog();
        assertTrue(dialog.getDialog().isShowing());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("tiles")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        InputApp.idle(700);
        assertEquals("Roof tiles done", sent("project-notes"));

        view.afterTextGroup.getChildAt(0).performClick();
        InputApp.settle();
        // Pausing the field while the dialog is open removes it; idling lets the fragment change
        // finish.
        view.onPause();
        InputApp.idle(0);
        assertNull(speechDialog());
    }

    @Test
    public void aFormWithAnEmptyPhoneFieldOpensWithItsTextEmpty() {
        STextInputView phone = app.field("project-phone");
        // An empty phone field gives an empty string, not null, both in the field and in the form.
        assertEquals("", phone.getValue().getTextValue());
        assertEquals("", sent("project-phone"));
    }
}
