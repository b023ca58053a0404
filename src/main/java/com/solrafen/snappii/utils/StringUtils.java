package com.solrafen.snappii.utils;

import java.util.Collection;

/**
 * String helpers that commons-lang does not have.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when one of the strings equals the key once leading and trailing spaces are trimmed. */
    public static boolean containsTrimSpaces(Collection<String> strings, String key) {
        // key must not be null; null entries are skipped. E.g. " a " in the collection matches the
        // key "a ".
        String trimmedKey = key.trim();
        for (String string : strings) {
            if (string != null && string.trim().equals(trimmedKey)) {
                return true;
            }
        }
        return false;
    }
}
