/*
 * Models one row of a data source as text values keyed by field id, with the row's data source,
 * primary key, owner and parent row alongside. DataSourceManager builds items from stored records
 * and sets the parent row when a query has one. getValues turns the text into typed values using
 * the loaded config. Equality and hashing use the data source id, primary key and raw values only,
 * and SelectDataQuery.getCacheKey depends on that hash.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One row of a data source: its field values as text, keyed by field id.
 */
public class DatasourceItem implements Serializable {

    /** The field that holds a row's primary key. */
    public static final String PRIMARY_KEY_FIELD = "primaryKey";

    /**
     * getValues uses this id to find the data source, and so the field types, in the loaded
     * config.
     */
    private int dataSourceId;
    private String primaryKey;
    private String snappiiUserId;
    private boolean snappiiIsDeleted;
    /**
     * The map keeps insertion order, so getValues returns fields in the order they were stored.
     * Both the constructor and copy fill this item's own map.
     */
    private LinkedHashMap<String, String> rawValues = new LinkedHashMap<>();
    /**
     * DataSourceManager.selectSync sets this to the query's parent row. It is left out of equals
     * and hashCode.
     */
    private DatasourceItem parentItem;

    /**
     * The result has data source id 0, a null primary key, no owner and no values.
     */
    public static DatasourceItem createEmpty() {
        return new DatasourceItem();
    }

    public DatasourceItem() {
    }

    public DatasourceItem(int dataSourceId, String primaryKey, Map<String, String> rawValues) {
        this.dataSourceId = dataSourceId;
        this.primaryKey = primaryKey;
        // The entries are copied, so later changes to the caller's map do not reach this item.
        this.rawValues.putAll(rawValues);
    }

    /** A copy whose values can change without touching this item. */
    public DatasourceItem copy() {
        // Passing rawValues through the constructor copies its entries into a new map. The parent
        // item is the same object in both items, not a copy.
        DatasourceItem copy = new DatasourceItem(dataSourceId, primaryKey, rawValues);
        copy.snappiiUserId = snappiiUserId;
        copy.snappiiIsDeleted = snappiiIsDeleted;
        copy.parentItem = parentItem;
        return copy;
    }

    /**
     * The values keyed by field id, typed by the data source's fields in the loaded config (see
     * SValueFactory.createFieldValue); a blank field gives an empty value.
     */
    public Map<String, SValue> getValues() {
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config != null ? config.getDataSourceById(dataSourceId) : null;
        Map<String, SValue> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : rawValues.entrySet()) {
            // With no loaded config, or a field the data source does not define, a null type is
            // passed to createFieldValue.
            DataField field = dataSource != null ? dataSource.getFieldById(entry.getKey()) : null;
            values.put(entry.getKey(), SValueFactory.createFieldValue(entry.getKey(),
                    field != null ? field.getType() : null, entry.getValue()));
        }
        return values;
    }

    /**
     * This is the live map, so changing it changes this item's equality and hash.
     */
    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The id of the user who owns the row. */
    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatasourceItem)) {
            return false;
        }
        DatasourceItem other = (DatasourceItem) o;
        // Two items with the same data source, key and values are equal even if their owner,
        // deleted flag or parent differ.
        return dataSourceId == other.dataSourceId
                && Objects.equals(primaryKey, other.primaryKey)
                && rawValues.equals(other.rawValues);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSourceId, primaryKey, rawValues);
    }

    @Override
    public String toString() {
        return "DatasourceItem{" + dataSourceId + "/" + primaryKey + " " + rawValues + "}";
    }
}
