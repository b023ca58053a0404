package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.DataField;

/**
 * A control bound to a field of a data source.
 */
public interface HasFieldId {

    /**
     * Returns the data field itself, not the string of its id.
     */
    DataField getFieldId();
}
