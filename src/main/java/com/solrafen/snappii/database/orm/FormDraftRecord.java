package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The values of a form the user left unsubmitted, kept until the form is opened again.
 */
@DatabaseTable(tableName = "form_drafts")
public class FormDraftRecord {
    /**
     * The draft key is the row's id, so there is at most one draft per key.
     */
    @DatabaseField(id = true)
    private String draftKey;
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] values;
    @DatabaseField
    private long savedAt;

    public FormDraftRecord() {
    }

    public FormDraftRecord(String draftKey, byte[] values, long savedAt) {
        this.draftKey = draftKey;
        this.values = values;
        this.savedAt = savedAt;
    }

    /** The serialized list of the form's values. */
    public byte[] getValues() {
        return values;
    }
}
