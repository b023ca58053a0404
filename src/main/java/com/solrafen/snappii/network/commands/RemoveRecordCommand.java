package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;

/**
 * Removes the row with a primary key from a data source the processor keeps; the answer says
 * whether there was one.
 */
public class RemoveRecordCommand extends BaseApiRequest<BaseResponse<Boolean>> {

    private RemoveRecordCommand(Builder builder) {
        // "data" is read as a Boolean: true when a row with the key was removed, false when there
        // was none.
        super(builder, "removeRecord", new TypeToken<BaseResponse<Boolean>>() {}.getType());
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
         * A null key leaves the field out. dataSourceId, being an int, is always sent.
         */
        public Builder setPrimaryKey(String primaryKey) {
            return param("primaryKey", primaryKey);
        }

        public RemoveRecordCommand build() {
            return new RemoveRecordCommand(this);
        }
    }
}
