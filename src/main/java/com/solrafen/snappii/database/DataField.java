package com.solrafen.snappii.database;

/**
 * One field (column) of a data source.
 */
public class DataField {

    /**
     * Key of DataSource.getFields, so ids must differ within a data source.
     */
    private String id;
    private String type;
    private boolean sortable;

    public DataField() {
    }

    public DataField(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** "text", "number", "location", "image"... */
    public String getType() {
        return type;
    }

    /**
     * False unless the config sets it.
     */
    public boolean isSortable() {
        return sortable;
    }
}
