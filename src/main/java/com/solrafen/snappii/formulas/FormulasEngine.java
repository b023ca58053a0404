package com.solrafen.snappii.formulas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates the formulas of the app definition, keeping the parsed formulas in memory.
 */
public final class FormulasEngine {

    private static final Map<String, Object> cache = new ConcurrentHashMap<>();

    private FormulasEngine() {
    }

    public static void clearCache() {
        cache.clear();
    }
}
