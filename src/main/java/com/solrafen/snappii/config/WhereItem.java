package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One clause of a data-source query: a field compared with a value, or a bracket. Its join
 * ("AND"/"OR") ties it to the clause before it in the same bracket.
 */
public class WhereItem implements Serializable {

    private String fieldId;
    private AdvancedSearchCondition condition;
    private String value;
    /**
     * This is the join used when none is given. The public constructor overwrites it, even with
     * null.
     */
    private String join = "AND";
    /** Variables of an area search: "location", "distance", "distanceUnit". */
    private HashMap<String, String> queryVars = new HashMap<>();

    /**
     * This constructor takes no arguments, and the fields keep their initial values until they are
     * filled.
     */
    private WhereItem() {
    }

    public WhereItem(DataField field, AdvancedSearchCondition condition, String value, String join) {
        // With no field, fieldId stays null and matches() treats the clause as met; brackets are
        // built this way.
        this.fieldId = field != null ? field.getId() : null;
        this.condition = condition;
        this.value = value;
        this.join = join;
    }

    public String getFieldId() {
        return fieldId;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public String getJoin() {
        return join;
    }

    public String getQueryVarValue(String key) {
        // This guards against queryVars having been set to null.
        return queryVars != null ? queryVars.get(key) : null;
    }

    public Map<String, String> getQueryVars() {
        return queryVars;
    }

    /** Whether a row (field id to text) meets this clause; a clause without a field is always met. */
    public boolean matches(Map<String, String> row) {
        if (fieldId == null || condition == null) {
            return true;
        }
        // A field that is missing from the row gives null.
        String actual = row.get(fieldId);
        switch (condition) {
            case EQUALS:
                // Through compare, null equals only null.
                return compare(actual, value) == 0;
            case NOT_EQUALS:
                return compare(actual, value) != 0;
            case CONTAINS:
                // This is false when either the row value or the clause value is null.
                return StringUtils.containsIgnoreCase(actual, value);
            case GREATER:
                // A missing value never counts as greater or less, although compare sorts null
                // first.
                return actual != null && compare(actual, value) > 0;
            case LESS:
                return actual != null && compare(actual, value) < 0;
            // Brackets and any other conditions do not filter a single row.
            default:
                return true;
        }
    }

    /** Compares as numbers when both are numbers, otherwise as text (null first). */
    public static int compare(String a, String b) {
        if (a != null && b != null) {
            try {
                // Numbers compare by value: "10" > "9", and "1.0" equals "1" because
                // BigDecimal.compareTo ignores scale.
                return new java.math.BigDecimal(a.trim()).compareTo(new java.math.BigDecimal(b.trim()));
            } catch (NumberFormatException e) {
                // If either side is not a number, the untrimmed strings are compared as
                // case-sensitive text.
                return a.compareTo(b);
            }
        }
        // Null sorts before any value, and two nulls are equal.
        return a == null ? (b == null ? 0 : -1) : 1;
    }
}
