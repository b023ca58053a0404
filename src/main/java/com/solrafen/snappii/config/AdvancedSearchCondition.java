package com.solrafen.snappii.config;

/**
 * The comparison of one clause of a data-source query, or a bracket around a group of clauses.
 */
public enum AdvancedSearchCondition {
    LEFT_BRACKET,
    RIGHT_BRACKET,
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    GREATER,
    LESS
}
