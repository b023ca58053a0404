/*
 * Builds the "selectRecords" command from an app id, data source id and user id, and reads the
 * answer's data as a list of DataSourceRecord.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.network.responses.BaseResponse;

import java.util.List;

/**
 * Reads the rows of a data source that the processor keeps, in the order they were added.
 */
public class SelectRecordsCommand extends BaseApiRequest<BaseResponse<List<DataSourceRecord>>> {

    private SelectRecordsCommand(Builder builder) {
        // Without the TypeToken, erasure would hide the element type and Gson could not build
        // DataSourceRecord objects for the list.
        super(builder, "selectRecords", new TypeToken<BaseResponse<List<DataSourceRecord>>>() {}.getType());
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

        /**
         * The user id goes as text; for example, 42 is sent as "42".
         */
        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public SelectRecordsCommand build() {
            return new SelectRecordsCommand(this);
        }
    }
}
