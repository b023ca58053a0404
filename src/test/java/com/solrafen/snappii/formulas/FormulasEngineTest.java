/*
 * Tests FormulasEngine by parsing formulas and evaluating them against a map of field values
 * looked up by name. It checks arithmetic, text joining, comparisons and reference collection, and
 * it checks that malformed or invalid formulas raise FormulaException.
 */
package com.solrafen.snappii.formulas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

public class FormulasEngineTest {

    private final Map<String, Object> fields = new HashMap<>();

    private Object eval(String formula) {
        // fields::get does the lookup, so a field that was never put resolves to null.
        return FormulasEngine.parse(formula).evaluate(fields::get);
    }

    @Test
    public void evaluatesReferencesArithmeticTextAndComparisons() {
        fields.put("qty", "3");
        fields.put("price", "2.50");
        fields.put("name", "Ann");
        fields.put("empty", "");

        assertEquals("7.5", FormulasEngine.toText(eval("[qty] * [price]")));
        // The empty field counts as 0 in arithmetic: -(1 + 0) × 1 / 1 = -1.
        assertEquals("-1", FormulasEngine.toText(eval("-(1 + [empty]) * (4 - 3) / 1")));
        assertEquals("Hi Ann", eval("\"Hi \" + [name]"));
        assertEquals(true, eval("[qty] > 2.5 and not [name] = 'Bob'"));
        // Text comparison is case-sensitive: Ann <> ann is true, so the whole expression is true
        // despite || false.
        assertEquals(true, eval("[name] <> \"ann\" || false"));
        // In comparison, though, empty text is not equal to 0.
        assertEquals(false, eval("[empty] = 0"));
        // Each field is listed once, in the order it first appears.
        assertEquals(new LinkedHashSet<>(Arrays.asList("qty", "price")),
                FormulasEngine.parse("[qty] * [price] + [qty]").getReferences());
    }

    @Test
    public void rejectsBrokenFormulasAndBadArithmetic() {
        fields.put("name", "Ann");
        // Every formula must throw: a dangling operator, an unclosed bracket, an unclosed
        // reference, an unclosed quote, two values with no operator, text times a number, and
        // division by zero.
        for (String formula : new String[]{"1 +", "(1", "[a", "'x", "1 2", "[name] * 2", "1 / 0"}) {
            try {
                eval(formula);
                fail(formula);
            } catch (FormulasEngine.FormulaException expected) {
                // expected
            }
        }
        assertTrue(FormulasEngine.toBoolean("Yes"));
        assertFalse(FormulasEngine.toBoolean(""));
    }
}
