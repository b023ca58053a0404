/*
 * Turns formula text into a tree of lambda nodes and evaluates that tree against a resolver that
 * supplies field values. parse() drives the recursive-descent Parser, whose methods call one
 * another from the loosest binding level to the tightest: or, and, not, comparison, additive,
 * multiplicative, unary, primary. Parsed trees are cached by their exact text. At evaluation time
 * the nodes call arithmetic, compare, toBoolean and toNumber, which move values between String,
 * BigDecimal and Boolean. Parse errors and evaluation errors are both thrown as FormulaException.
 */
package com.solrafen.snappii.formulas;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates the formulas of the app definition, keeping the parsed formulas in memory.
 *
 * <p>A formula is an expression over:
 * <ul>
 * <li>field references {@code [controlId]} (the field's text; special names start with '#'),</li>
 * <li>numbers {@code 12}, {@code 3.5}, texts {@code "abc"} or {@code 'abc'}, {@code true}, {@code false},</li>
 * <li>{@code + - * /} (numbers; {@code +} joins texts when either side is not a number; an empty
 * text counts as 0), unary {@code -}, parentheses,</li>
 * <li>comparisons {@code = == != <> < <= > >=} (numbers when both sides are, else texts),</li>
 * <li>{@code and} / {@code &&}, {@code or} / {@code ||}, {@code not} / {@code !}.</li>
 * </ul>
 * Results are BigDecimal, String or Boolean.
 */
public final class FormulasEngine {

    /**
     * Nodes capture only final values and keep no state between evaluations, so one cached
     * Expression can serve every caller that has the same formula text.
     */
    private static final Map<String, Expression> cache = new ConcurrentHashMap<>();

    private FormulasEngine() {
    }

    public static void clearCache() {
        cache.clear();
    }

    /** The parsed formula, from the cache when it was parsed before. */
    public static Expression parse(String formula) {
        // There is no lock between the get and the put, so two threads can both parse the same
        // text; the later put wins, and both trees are built from the same text.
        Expression expression = cache.get(formula);
        if (expression == null) {
            // When parsing throws, nothing is put in the cache, so a bad formula is parsed again
            // and fails again on every call.
            expression = new Parser(formula).parse();
            cache.put(formula, expression);
        }
        return expression;
    }

    /** Gives the value of a field reference. */
    public interface Resolver {
        /** The value (String, BigDecimal or Boolean) of the named field. */
        Object resolve(String name);
    }

    /** A parsed formula. */
    public static final class Expression {
        private final Node root;
        private final Set<String> references;

        Expression(Node root, Set<String> references) {
            this.root = root;
            // The parser fills a LinkedHashSet, so a name read twice is listed once: "[a] + [a]"
            // gives {a}.
            this.references = Collections.unmodifiableSet(references);
        }

        /** The names of the fields the formula reads, in order of appearance. */
        public Set<String> getReferences() {
            return references;
        }

        public Object evaluate(Resolver resolver) {
            return root.eval(resolver);
        }
    }

    /** A formula that can't be parsed or evaluated. */
    public static class FormulaException extends RuntimeException {
        public FormulaException(String message) {
            super(message);
        }
    }

    /** The value as text: numbers without trailing zeros, booleans as "true"/"false". */
    public static String toText(Object value) {
        if (value instanceof BigDecimal) {
            // stripTrailingZeros alone would turn 100 into 1E+2; toPlainString gives "100" back,
            // and 2.50 becomes "2.5".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** True for true, a non-zero number, or the text "true", "yes" or a non-zero number. */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        // Any value that is not a Boolean or BigDecimal must be a String, or this cast fails.
        String text = ((String) value).trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
            return true;
        }
        // "" parses to zero, so it is false; so are " 0.0 " and "abc".
        BigDecimal number = toNumber(text);
        return number != null && number.signum() != 0;
    }

    /** The value as a number (an empty text is 0), or null when it is not one. */
    static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            // This lets true + 1 evaluate to 2.
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = ((String) value).trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            // BigDecimal accepts forms such as "-5", "+5" and "1e3", but a grouping comma as in
            // "1,000" makes this null.
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    interface Node {
        Object eval(Resolver resolver);
    }

    /**
     * Used by -, * and / and by unary minus; unlike +, these have no text fallback and fail on a
     * non-number.
     */
    private static BigDecimal number(Object value) {
        BigDecimal number = toNumber(value);
        if (number == null) {
            throw new FormulaException("Not a number: " + value);
        }
        return number;
    }

    private static Object arithmetic(char op, Object left, Object right) {
        if (op == '+') {
            BigDecimal a = toNumber(left);
            BigDecimal b = toNumber(right);
            // "3" + "4" gives 7, "a" + 1 gives "a1", and "" + 5 gives 5 because an empty text
            // counts as 0.
            return a != null && b != null ? a.add(b) : toText(left) + toText(right);
        }
        BigDecimal a = number(left);
        BigDecimal b = number(right);
        switch (op) {
            case '-':
                return a.subtract(b);
            case '*':
                return a.multiply(b);
            default:
                // Checked here so that a zero divisor surfaces as a FormulaException instead of
                // BigDecimal's ArithmeticException.
                if (b.signum() == 0) {
                    throw new FormulaException("Division by zero");
                }
                // DECIMAL64 keeps 16 significant digits, so 1 / 3 gives 0.3333333333333333.
                return a.divide(b, MathContext.DECIMAL64);
        }
    }

    private static boolean compare(String op, Object left, Object right) {
        int result;
        // If either side is a Boolean, both sides are compared as booleans, so "yes" = true holds
        // and false < true.
        if (left instanceof Boolean || right instanceof Boolean) {
            result = Boolean.compare(toBoolean(left), toBoolean(right));
        } else {
            BigDecimal a = comparableNumber(left);
            BigDecimal b = comparableNumber(right);
            // "10" > "9" compares as numbers; "10" vs "abc" falls back to String.compareTo, which
            // is case-sensitive and lexicographic.
            result = a != null && b != null ? a.compareTo(b) : toText(left).compareTo(toText(right));
        }
        switch (op) {
            case "=":
            case "==":
                return result == 0;
            case "!=":
            case "<>":
                return result != 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case ">":
                return result > 0;
            default:
                // comparison() passes only its eight symbols, so this default branch is reached
                // only for ">=".
                return result >= 0;
        }
    }

    /** A number for comparing: an empty text is not one here, so "" equals only "". */
    private static BigDecimal comparableNumber(Object value) {
        // Without this, "" would parse as 0 and "" = 0 would be true; here it is a text comparison
        // of "" with "0", which is false.
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        return toNumber(value);
    }

    /** Recursive-descent parser of one formula. */
    private static final class Parser {
        private final String text;
        private final Set<String> references = new LinkedHashSet<>();
        /**
         * The index of the next unread character; every matcher skips whitespace first and then
         * advances it.
         */
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Expression parse() {
            Node root = or();
            skipSpaces();
            // Leftover input is an error, e.g. "1 2", or "1 < 2 < 3", because comparison()
            // consumes only one operator.
            if (pos < text.length()) {
                throw error("Unexpected '" + text.charAt(pos) + "'");
            }
            return new Expression(root, references);
        }

        private Node or() {
            Node left = and();
            while (word("or") || symbol("||")) {
                Node l = left;
                Node r = and();
                // The loop builds a left-associative chain, and Java's || skips the right side
                // once the left side is true; and() does the same with &&.
                left = res -> toBoolean(l.eval(res)) || toBoolean(r.eval(res));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (word("and") || symbol("&&")) {
                Node l = left;
                Node r = not();
                left = res -> toBoolean(l.eval(res)) && toBoolean(r.eval(res));
            }
            return left;
        }

        private Node not() {
            // This keeps "!=" whole, so its '!' is not read as a negation.
            if (word("not") || (!peek("!=") && symbol("!"))) {
                // The recursion allows "not not x". Because not sits above comparison, "not [a] =
                // 1" negates the whole comparison.
                Node operand = not();
                return res -> !toBoolean(operand.eval(res));
            }
            return comparison();
        }

        private Node comparison() {
            Node left = additive();
            // Longer symbols are tried before their prefixes, so "<=" is never read as "<"
            // followed by "=".
            for (String op : new String[]{"==", "!=", "<>", "<=", ">=", "=", "<", ">"}) {
                if (symbol(op)) {
                    Node l = left;
                    Node r = additive();
                    return res -> compare(op, l.eval(res), r.eval(res));
                }
            }
            return left;
        }

        private Node additive() {
            Node left = multiplicative();
            while (true) {
                // A result of 0 means no operator is next. The loop groups to the left, so 10 - 3
                // - 2 gives 5.
                char op = operator("+-");
                if (op == 0) {
                    return left;
                }
                Node l = left;
                Node r = multiplicative();
                left = res -> arithmetic(op, l.eval(res), r.eval(res));
            }
        }

        private Node multiplicative() {
            Node left = unary();
            while (true) {
                char op = operator("*/");
                if (op == 0) {
                    return left;
                }
                Node l = left;
                Node r = unary();
                left = res -> arithmetic(op, l.eval(res), r.eval(res));
            }
        }

        private Node unary() {
            // A minus only reaches this method at the start of an operand, so "2-3" is handled by
            // additive(), and "--2" gives 2.
            if (symbol("-")) {
                Node operand = unary();
                return res -> number(operand.eval(res)).negate();
            }
            return primary();
        }

        private Node primary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw error("Unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Node inner = or();
                expect(')');
                return inner;
            }
            if (c == '[') {
                // The first ']' ends the name and there is no escape; surrounding spaces are
                // trimmed, so "[ a ]" reads "a".
                int end = text.indexOf(']', pos);
                if (end < 0) {
                    throw error("Missing ']'");
                }
                String name = text.substring(pos + 1, end).trim();
                pos = end + 1;
                references.add(name);
                return res -> res.resolve(name);
            }
            if (c == '"' || c == '\'') {
                // The first matching quote ends the text and there is no escape, but the other
                // quote kind may appear inside, as in "it's".
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw error("Missing closing quote");
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return res -> value;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                // Digits and dots are taken greedily; signs and exponents are not, so "1.2.3"
                // fails as a bad number and ".5" parses.
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal value;
                try {
                    value = new BigDecimal(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw error("Bad number");
                }
                return res -> value;
            }
            // The literals are case-insensitive ("TRUE" works), and "trueish" is not a match, so
            // it falls through to the Unexpected error.
            if (word("true")) {
                return res -> Boolean.TRUE;
            }
            if (word("false")) {
                return res -> Boolean.FALSE;
            }
            throw error("Unexpected '" + c + "'");
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(String symbol) {
            skipSpaces();
            return text.startsWith(symbol, pos);
        }

        private boolean symbol(String symbol) {
            if (peek(symbol)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        private char operator(String operators) {
            skipSpaces();
            // The operator character is returned and consumed in a single step.
            if (pos < text.length() && operators.indexOf(text.charAt(pos)) >= 0) {
                return text.charAt(pos++);
            }
            return 0;
        }

        /** A keyword, in any case, not followed by a letter or digit. */
        private boolean word(String word) {
            // The word boundary check keeps "or" from matching the start of "order".
            skipSpaces();
            int end = pos + word.length();
            if (end <= text.length()
                    && text.substring(pos, end).toLowerCase(Locale.ROOT).equals(word)
                    && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error("Missing '" + c + "'");
            }
            pos++;
        }

        private FormulaException error(String message) {
            // pos is the index of the character where parsing stopped.
            return new FormulaException(message + " at " + pos + " in formula: " + text);
        }
    }
}
