package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.DialogFragment;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class STextInputViewTest {

    private InputTestApp app;
    private InputHostActivity host;
    private final List<String> sent = new ArrayList<>();
    private final SViewListener listener = new SViewListener() {
        public void onValueChanged(SValue value) { sent.add(value.getTextValue()); }
        public boolean wantReceive() { return true; }
    };

    @Before
    public void setUp() throws Exception {
        app = new InputTestApp();
        host = InputTestApp.host();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private STextInputView field(TextInput control) {
        STextInputView view = host.show((STextInputView) STextInputView.createView(host, control));
        view.setValue(new SValue(control.getControlId()));
        view.setSViewListener(listener);
        return view;
    }

    private static TextInput textInput(String dataType) {
        return (TextInput) Config.createGson().fromJson(
                "{\"type\": \"text\", \"controlId\": \"t\", \"dataType\": \"" + dataType + "\"}", Control.class);
    }

    private static boolean errorShown(STextInputView view) {
        return view.findViewById(com.snappii.construction_photos_app.R.id.input_error_icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void typedTextIsSentAPauseAfterTheLastKeyAndAWrongEmailShowsItsError() {
        STextInputView view = field(app.control("project-email"));
        view.editText.setText("bob");
        InputTestApp.idle(699);
        assertTrue(sent.isEmpty());
        InputTestApp.idle(1);
        assertEquals(Arrays.asList("bob"), sent);
        assertTrue(errorShown(view));

        view.editText.setText("bob@site.com");
        InputTestApp.idle(700);
        assertEquals("bob@site.com", view.getValue().getTextValue());
        assertFalse(errorShown(view));
    }

    @Test
    public void anEmptyRequiredFieldShowsTheRequiredStateUntilFilled() {
        STextInputView view = field(app.control("project-name"));
        assertTrue(view.needRequiredState());
        view.editText.setText("Bridge");
        assertFalse(view.needRequiredState());
    }

    @Test
    public void eachDataTypeGetsItsKeyboardAndMask() {
        STextInputView ssn = field(textInput("SSN"));
        ssn.editText.setText("123456789");
        assertEquals("123-45-6789", ssn.getValue().getTextValue());
        STextInputView zip = field(textInput("ZIP"));
        zip.editText.setText("12345");
        assertEquals("12345", zip.getText().toString());
        zip.editText.append("6789");
        assertEquals("12345-6789", zip.getText().toString());

        assertEquals(InputType.TYPE_CLASS_NUMBER, field(textInput("NUMBER")).getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_PHONE, field(textInput("PHONE")).getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                field(textInput("PASSWORD")).getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void aCurrencyFieldEditsThePlainNumberAndShowsMoneyWhenLeft() {
        STextInputView view = field(app.control("project-budget"));
        SValue budget = new SValue("project-budget");
        budget.setTextValue("1234.5");
        budget.setEmpty(false);
        budget.setDefault(true);
        view.setValue(budget);
        assertEquals("$1,234.50", view.getText().toString());
        InputTestApp.idle(700);
        assertTrue("a value set by code is no user edit", sent.isEmpty());
        assertTrue(view.getValue().isDefault());

        view.editText.requestFocus();
        assertEquals("1234.50", view.getText().toString());
        view.editText.setText("99.5");
        view.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertFalse(view.editText.hasFocus());
        assertEquals("$99.50", view.getText().toString());
        assertEquals("99.5", view.getValue().getTextValue());
    }

    @Test
    public void currencyTextAndPlainNumbersConvertBothWays() {
        assertEquals("$1,234,567.00", Utils.convertBigDecimalToCurrency("1234567"));
        assertEquals("-$5.25", Utils.convertBigDecimalToCurrency("-5.25"));
        assertEquals("abc", Utils.convertBigDecimalToCurrency("abc"));
        assertEquals("1234.50", Utils.getBigDecimalFromCurrency("$1,234.50"));
        assertEquals("", Utils.getBigDecimalFromCurrency("$"));
    }

    @Test
    public void spokenTextGoesInAtTheCursor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        STextInputView view = field(app.control("project-notes"));
        view.editText.setText("Roof  done");
        view.editText.setSelection(5);
        List<String> inputs = new ArrayList<>();
        view.setUserInputListener(() -> inputs.add("input"));

        view.afterTextGroup.getChildAt(0).performClick();
        InputTestApp.idle(0);
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog.getDialog().isShowing());

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("tiles")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        InputTestApp.idle(700);

        assertEquals("Roof tiles done", view.getValue().getTextValue());
        assertEquals(Arrays.asList("input"), inputs);
        assertTrue(sent.contains("Roof tiles done"));

        view.afterTextGroup.getChildAt(0).performClick();
        InputTestApp.idle(0);
        view.onPause();
        InputTestApp.idle(0);
        assertTrue("leaving the screen closes the dialog", host.getSupportFragmentManager().getFragments().isEmpty());
    }
}
