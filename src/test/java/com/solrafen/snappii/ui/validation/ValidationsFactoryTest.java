/*
 * Checks the rules made by ValidationsFactory against single SValue inputs, and then the
 * form-level FormValidator. The check helper runs one accepted text and one rejected text through
 * a rule and expects VALID and then INVALID. The text helper marks a value empty only for the
 * empty string, which lets optional rules pass a blank value while the required rule reports
 * EMPTY. The form test parses control definitions with the app's Gson, gives values to only two of
 * them and reads which control the validator names first.
 */
package com.solrafen.snappii.ui.validation;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ValidationsFactoryTest {

    /**
     * Several pairs sit right on a bound: maxNumber(TEN) accepts exactly 10 but rejects 10.5, so
     * the bound is inclusive, and maxChars(3) accepts three characters but rejects four.
     */
    @Test
    public void eachDataTypeAcceptsItsFormAndRejectsOthers() {
        check(ValidationsFactory.number(), "-12.5", "12a");
        check(ValidationsFactory.email(), "ann@example.com", "ann@");
        check(ValidationsFactory.phone(), "(555) 123-4567", "call me");
        check(ValidationsFactory.webAddress(), "www.example.com/a", "not a site");
        check(ValidationsFactory.ssn(), "123-45-6789", "123-456-789");
        check(ValidationsFactory.zip(), "12345-6789", "1234");
        check(ValidationsFactory.customRegex("[A-Z]{2}\\d+"), "AB12", "ab12");
        check(ValidationsFactory.maxNumber(BigDecimal.TEN), "10", "10.5");
        check(ValidationsFactory.maxChars(3), "abc", "abcd");
    }

    @Test
    public void onlyTheRequiredRuleRejectsAnEmptyValue() {
        SValue empty = text("");
        empty.setEmpty(true);
        // An empty value passes the email rule, so a blank optional field is valid; only empty()
        // reports EMPTY with the required message.
        assertEquals(ValidationResult.VALID, ValidationsFactory.email().validate(empty).getStatus());
        ValidationResult required = ValidationsFactory.empty().validate(empty);
        assertEquals(ValidationResult.EMPTY, required.getStatus());
        assertEquals(ValidationsFactory.REQUIRED_MESSAGE, required.getMessage());

        // "nope" fits within maxChars(20), so that rule passes and the compound's message comes
        // from the email rule, which fails.
        CompoundValidation compound = new CompoundValidation();
        compound.add(ValidationsFactory.maxChars(20));
        compound.add(ValidationsFactory.email());
        assertEquals(ValidationsFactory.EMAIL_MESSAGE, compound.validate(text("nope")).getMessage());
    }

    @Test
    public void formValidatorReportsTheFirstFailingShownInput() {
        // Four inputs in this order: a required text, an email with no value in the form, a number
        // capped at 5, and a required photo with no value.
        List<Control> controls = Config.createGson().fromJson("["
                + "{'type':'text','controlId':'hidden','required':true},"
                + "{'type':'text','controlId':'mail','dataType':'EMAIL'},"
                + "{'type':'text','controlId':'qty','dataType':'NUMBER','maxValue':5},"
                + "{'type':'photo','controlId':'photo','required':true}]",
                new TypeToken<List<Control>>() {}.getType());
        List<FormInput> inputs = new ArrayList<>();
        // The validator takes FormInput, so each parsed control must be an input type or this cast
        // throws.
        for (Control control : controls) {
            inputs.add((FormInput) control);
        }
        SFormValue form = new SFormValue("form");
        SValue hidden = text("");
        hidden.setControlId("hidden");
        // This value is required and empty but not visible, and neither result below names it, so
        // hidden inputs are passed over.
        hidden.setVisible(false);
        form.addControlValue(hidden);
        SValue qty = text("6");
        qty.setControlId("qty");
        form.addControlValue(qty);
        FormValidator validator = new FormValidator();

        // "mail" has no value and is not required, so it is skipped; qty holds 6, which is over 5,
        // so it is the first failure reported.
        ValidationResult result = validator.validateForm(inputs, form);
        assertEquals("qty", result.getControlId());
        assertEquals(ValidationsFactory.MAX_NUMBER_MESSAGE, result.getMessage());

        // Since the cap is inclusive, 5 now passes and the next failure is the required photo with
        // no value, which is reported as EMPTY.
        qty.setTextValue("5");
        result = validator.validateForm(inputs, form);
        assertEquals("photo", result.getControlId());
        assertEquals(ValidationResult.EMPTY, result.getStatus());
    }

    /**
     * Each input string is passed as the assertion message, so a failure shows which text got the
     * wrong status.
     */
    private static void check(Validation validation, String valid, String invalid) {
        assertEquals(valid, ValidationResult.VALID, validation.validate(text(valid)).getStatus());
        assertEquals(invalid, ValidationResult.INVALID, validation.validate(text(invalid)).getStatus());
    }

    private static SValue text(String text) {
        SValue value = new SValue("field");
        value.setTextValue(text);
        value.setEmpty(text.isEmpty());
        return value;
    }
}
