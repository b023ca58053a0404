package com.solrafen.snappii.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data source that the config defines: where its rows live and which fields they have.
 */
public class DataSource {

    /** Where the rows live. */
    public enum Type {
        /** Rows kept on the device only. */
        LOCAL,
        /** Rows kept by the app's server. */
        SNAPPII,
        /** Rows fetched from an outside web service. */
        WEB_SERVICE,
        /** Positions sent by tracked devices. */
        GEOTRACKING
    }

    private int id;
    private String name;
    /**
     * LOCAL when the config names no type.
     */
    private Type type = Type.LOCAL;
    private List<DataField> fields = new ArrayList<>();
    /**
     * Each settings object is null unless the config gives it.
     */
    private WebSettings webSettings;
    private GeotrackingSettings geotrackingSettings;
    private GeotrackingDynamoDbSettings geotrackingDynamoDbSettings;

    /**
     * Built by getFields on first call; transient keeps it out of the serialized form.
     */
    private transient Map<String, DataField> fieldsById;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    /** The fields by id, in the config's order. */
    public Map<String, DataField> getFields() {
        // Built once; fields added to the list later never reach this map.
        if (fieldsById == null) {
            Map<String, DataField> map = new LinkedHashMap<>();
            for (DataField field : fields) {
                // On a repeated id the later field replaces the earlier one but keeps its
                // position.
                map.put(field.getId(), field);
            }
            fieldsById = map;
        }
        return fieldsById;
    }

    public DataField getFieldById(String fieldId) {
        // Null for an unknown id.
        return getFields().get(fieldId);
    }

    public GeotrackingSettings getGeotrackingSettings() {
        return geotrackingSettings;
    }

    public GeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
        return geotrackingDynamoDbSettings;
    }

    /** How a web-service data source is reached. */
    public static class WebSettings {
        private String url;
        /**
         * "none" when the config gives no mode.
         */
        private String oAuthMode = "none";

        public String getUrl() {
            return url;
        }

        /** "none", or the OAuth mode the service needs. */
        public String getoAuthMode() {
            return oAuthMode;
        }
    }

    /** Links a geotracking data source to the one holding the tracked positions. */
    public static class GeotrackingSettings {
        /**
         * The id of another data source, as returned by getId.
         */
        private int dynamoDataSourceId;

        public int getDynamoDataSourceId() {
            return dynamoDataSourceId;
        }
    }

    /** The table that holds the tracked positions. */
    public static class GeotrackingDynamoDbSettings {
        private String tableName;

        public String getTableName() {
            return tableName;
        }
    }
}
