package com.solrafen.snappii.ui.validation;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * Checks the inputs of a form before it is submitted or saved: required inputs must have a value,
 * and text inputs must have the form their data type needs. Hidden and disabled inputs are not
 * checked.
 */
public class FormValidator {

    /** The first failure, in the order of the inputs, tied to its control; else valid. */
    public ValidationResult validateForm(List<FormInput> inputs, SFormValue formValue) {
        for (FormInput input : inputs) {
            SValue value = formValue.getValueByControlId(input.getControlId());
            // A null value is not skipped here: it counts as empty below, so a required input with
            // no value still fails.
            if (value != null && (!value.isVisible() || !value.isEnabled())) {
                continue;
            }
            ValidationResult result;
            if (value == null || value.isEmpty()) {
                result = input.isRequired()
                        ? ValidationResult.failure(ValidationResult.EMPTY, ValidationsFactory.REQUIRED_MESSAGE)
                        : ValidationResult.valid();
            } else {
                result = validationOf(input).validate(value);
            }
            if (result.getStatus() != ValidationResult.VALID) {
                // Ties the failure to the control; the page is always 0 here, whatever page the
                // input is on.
                return new ValidationResult(result.getStatus(), input.getControlId(), 0, result.getMessage());
            }
        }
        return ValidationResult.valid();
    }

    /** The format rules of the input's data type (as the text input applies them while typing). */
    private static Validation validationOf(FormInput input) {
        CompoundValidation validation = new CompoundValidation();
        // Only text inputs have format rules; any other input passes once it has a value.
        if (!(input instanceof TextInput)) {
            return validation;
        }
        TextInput textInput = (TextInput) input;
        DataType dataType = textInput.getDataType();
        // Currency is checked as a number, and for both the maximum below limits the value instead
        // of the length.
        boolean numeric = dataType == DataType.NUMBER || dataType == DataType.CURRENCY;
        if (numeric) {
            validation.add(ValidationsFactory.number());
        } else if (dataType == DataType.EMAIL) {
            validation.add(ValidationsFactory.email());
        } else if (dataType == DataType.PHONE) {
            validation.add(ValidationsFactory.phone());
        } else if (dataType == DataType.WEB_SITE) {
            validation.add(ValidationsFactory.webAddress());
        } else if (dataType == DataType.SSN) {
            validation.add(ValidationsFactory.ssn());
        } else if (dataType == DataType.ZIP) {
            validation.add(ValidationsFactory.zip());
        } else if (dataType == DataType.CUSTOM) {
            Instructions instructions = textInput.getInstructions();
            // A custom type without a regular expression gets no format rule.
            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                validation.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
            }
        }
        // A maximum of 0 means no limit; e.g. maxValue 10 allows 10 characters of text, or a
        // number up to 10.
        if (textInput.getMaxValue() != 0) {
            validation.add(numeric
                    ? ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue()))
                    : ValidationsFactory.maxChars(textInput.getMaxValue()));
        }
        return validation;
    }
}
