package com.solrafen.snappii.payments.util;

/**
 * Tells a card's brand from its number (the issuer prefixes).
 */
public class CreditCardValidator {

    /**
     * "American Express", "Discover", "JCB", "Diners Club", "Visa", "MasterCard", or "Unknown";
     * spaces and dashes in the number are ignored.
     */
    public String getType(String number) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        // Fewer than two digits, or any character other than digits left after stripping, gives
        // Unknown before any prefix is parsed.
        if (!digits.matches("\\d{2,}")) {
            return "Unknown";
        }
        // At most six digits are ever parsed, so parseInt can't overflow even on long numbers.
        int two = Integer.parseInt(digits.substring(0, 2));
        // -1 marks a prefix the number is too short to have, so no range check below can match it.
        int three = digits.length() >= 3 ? Integer.parseInt(digits.substring(0, 3)) : -1;
        int four = digits.length() >= 4 ? Integer.parseInt(digits.substring(0, 4)) : -1;
        int six = digits.length() >= 6 ? Integer.parseInt(digits.substring(0, 6)) : -1;
        if (two == 34 || two == 37) {
            return "American Express";
        }
        // The six-digit range needs at least six digits, e.g. 622126 matches but a five-digit
        // 62212 does not.
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649) || (six >= 622126 && six <= 622925)) {
            return "Discover";
        }
        if (four >= 3528 && four <= 3589) {
            return "JCB";
        }
        if ((three >= 300 && three <= 305) || two == 36 || two == 38 || two == 39) {
            return "Diners Club";
        }
        if (digits.charAt(0) == '4') {
            return "Visa";
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        }
        return "Unknown";
    }
}
