package com.solrafen.snappii.database.relationship;

/**
 * A link between two data sources: a child row belongs to the parent row whose parent id field
 * holds the value of the child's child id field.
 */
public class Relationship {

    /**
     * For example, a child row with "7" in its child id field belongs to the parent row with "7"
     * in its parent id field; values compare as text.
     */
    private int parentDataSourceId;
    private int childDataSourceId;
    private String parentIdField;
    private String childIdField;

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }
}
