package com.solrafen.snappii.interfaces;

/**
 * A control whose data is filtered on the server with values taken from the form.
 */
public interface ServerFilteredControl {
    /**
     * Forgets the values taken from the form that were used as the filter.
     */
    void clearFilterValues();
}
