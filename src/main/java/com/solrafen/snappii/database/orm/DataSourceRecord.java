/*
 * Maps one data-source row to a row of the local datasource_records table, with the row's field
 * values stored as a JSON string. DataSourceManager writes these records and reads them back,
 * ordered by the generated id, and filters or deletes them by the two column-name constants.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A data-source row kept on the device; its values are a JSON object of field id to text.
 */
@DatabaseTable(tableName = "datasource_records")
public class DataSourceRecord {

    /**
     * These column names are used in DataSourceManager's where clauses, so they must match the
     * columnName values below.
     */
    public static final String DATA_SOURCE_ID = "dataSourceId";
    public static final String PRIMARY_KEY = "primaryKey";

    /**
     * The generated database id gives insertion order; the row's identity within its data source
     * is primaryKey.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField(columnName = DATA_SOURCE_ID, index = true)
    private int dataSourceId;
    @DatabaseField(columnName = PRIMARY_KEY, index = true)
    private String primaryKey;
    @DatabaseField
    private String snappiiUserId;
    /**
     * LONG_STRING allows the JSON of a large row.
     */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String valuesJson;

    /**
     * ORMLite needs a no-argument constructor to build records from query results.
     */
    public DataSourceRecord() {
    }

    public DataSourceRecord(int dataSourceId, String primaryKey, String snappiiUserId, String valuesJson) {
        this.dataSourceId = dataSourceId;
        this.primaryKey = primaryKey;
        this.snappiiUserId = snappiiUserId;
        this.valuesJson = valuesJson;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public String getValuesJson() {
        return valuesJson;
    }
}
