package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.network.responses.BaseResponse;

/**
 * Adds a row (a JSON object of field id to text) to a data source the processor keeps; the
 * answer is the stored row, owned by the given user.
 */
public class AddRecordCommand extends BaseApiRequest<BaseResponse<DataSourceRecord>> {

    private AddRecordCommand(Builder builder) {
        // The TypeToken keeps BaseResponse<DataSourceRecord> at runtime, so the stored row is read
        // into a DataSourceRecord.
        super(builder, "addRecord", new TypeToken<BaseResponse<DataSourceRecord>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        public Builder setDataSourceId(int dataSourceId) {
            return param("dataSourceId", dataSourceId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        /**
         * A null primary key leaves the field out of the form entirely.
         */
        public Builder setPrimaryKey(String primaryKey) {
            return param("primaryKey", primaryKey);
        }

        /**
         * The JSON goes as a single text field. It is not parsed or checked here, and a null
         * leaves it out.
         */
        public Builder setValues(String valuesJson) {
            return param("values", valuesJson);
        }

        public AddRecordCommand build() {
            return new AddRecordCommand(this);
        }
    }
}
