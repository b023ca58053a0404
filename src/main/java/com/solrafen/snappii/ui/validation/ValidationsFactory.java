/*
 * Builds Validation lambdas over a value's text. Most go through text(), which trims the text,
 * lets empty values pass and turns a failed TextRule into an INVALID result carrying a message
 * key. Pattern rules use matching(), so the whole trimmed text must match, and number rules parse
 * with BigDecimal through toNumber. FormValidator picks these rules by the input's data type.
 */
package com.solrafen.snappii.ui.validation;

import android.util.Patterns;

import com.solrafen.snappii.values.SValue;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * The validations of input values. Every rule but empty() accepts an empty text, so that only a
 * required field complains about a missing value.
 */
public final class ValidationsFactory {

    /**
     * Localisation keys returned as the result's message, not the text shown.
     */
    public static final String REQUIRED_MESSAGE = "validationRequiredMessage";
    public static final String NUMBER_MESSAGE = "validationNumberMessage";
    public static final String EMAIL_MESSAGE = "validationEmailMessage";
    public static final String PHONE_MESSAGE = "validationPhoneMessage";
    public static final String WEB_ADDRESS_MESSAGE = "validationWebAddressMessage";
    public static final String SSN_MESSAGE = "validationSsnMessage";
    public static final String ZIP_MESSAGE = "validationZipMessage";
    public static final String REGEX_MESSAGE = "validationRegexMessage";
    public static final String MAX_NUMBER_MESSAGE = "validationMaxNumberMessage";
    public static final String MAX_CHARS_MESSAGE = "validationMaxCharsMessage";

    private static final Pattern SSN = Pattern.compile("\\d{3}-?\\d{2}-?\\d{4}");
    private static final Pattern ZIP = Pattern.compile("\\d{5}(-\\d{4})?");

    private ValidationsFactory() {
    }

    /** Fails for an empty value. */
    public static Validation empty() {
        // This checks only isEmpty, not the text, so a value whose text is blank but whose isEmpty
        // is false passes here.
        return value -> value.isEmpty()
                ? ValidationResult.failure(ValidationResult.EMPTY, REQUIRED_MESSAGE)
                : ValidationResult.valid();
    }

    public static Validation number() {
        // BigDecimal parsing accepts forms such as "1e3" or "-0.5" but not grouping, so "1,000"
        // fails.
        return text(NUMBER_MESSAGE, text -> toNumber(text) != null);
    }

    public static Validation email() {
        return matching(Patterns.EMAIL_ADDRESS, EMAIL_MESSAGE);
    }

    public static Validation phone() {
        return matching(Patterns.PHONE, PHONE_MESSAGE);
    }

    public static Validation webAddress() {
        return matching(Patterns.WEB_URL, WEB_ADDRESS_MESSAGE);
    }

    /** ###-##-####; the dashes may be left out. */
    public static Validation ssn() {
        return matching(SSN, SSN_MESSAGE);
    }

    /** ##### or #####-####. */
    public static Validation zip() {
        return matching(ZIP, ZIP_MESSAGE);
    }

    /** The whole text must match the regular expression. */
    public static Validation customRegex(String regex) {
        // The regex is compiled each time this is called, so a malformed one throws
        // PatternSyntaxException here, not while validating.
        return matching(Pattern.compile(regex), REGEX_MESSAGE);
    }

    /** A number not greater than the maximum. */
    public static Validation maxNumber(BigDecimal max) {
        return text(MAX_NUMBER_MESSAGE, text -> {
            BigDecimal number = toNumber(text);
            // Text that is not a number fails too; with max 100, "100.00" passes because compareTo
            // ignores scale, and "100.01" fails.
            return number != null && number.compareTo(max) <= 0;
        });
    }

    public static Validation maxChars(int max) {
        // Counts the chars of the trimmed text, so leading and trailing spaces don't count toward
        // the limit.
        return text(MAX_CHARS_MESSAGE, text -> text.length() <= max);
    }

    private static Validation matching(Pattern pattern, String message) {
        // matches() needs the whole text to fit the pattern, unlike find().
        return text(message, text -> pattern.matcher(text).matches());
    }

    private interface TextRule {
        boolean isValid(String text);
    }

    /** Applies the rule to the trimmed text of a non-empty value. */
    private static Validation text(String message, TextRule rule) {
        return (SValue value) -> {
            // Null text is treated as blank, so it passes just like an empty value.
            String text = value.getTextValue() == null ? "" : value.getTextValue().trim();
            if (value.isEmpty() || text.isEmpty() || rule.isValid(text)) {
                return ValidationResult.valid();
            }
            return ValidationResult.failure(ValidationResult.INVALID, message);
        };
    }

    private static BigDecimal toNumber(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            // Non-numeric text makes the constructor throw; null tells both number rules to fail.
            return null;
        }
    }
}
