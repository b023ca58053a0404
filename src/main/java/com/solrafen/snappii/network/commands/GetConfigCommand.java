/*
 * Builds the "getConfig" command for an app id and branch number. The answer's data stays a raw
 * JsonElement, so the caller reads the definition's structure itself.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;

/**
 * Reads the app's definition (the config) of a branch.
 */
public class GetConfigCommand extends BaseApiRequest<BaseResponse<JsonElement>> {

    private GetConfigCommand(Builder builder) {
        super(builder, "getConfig", new TypeToken<BaseResponse<JsonElement>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * The int branch is sent as its decimal text; for example, 3 becomes "3".
         */
        public Builder setBranch(int branch) {
            return param("branch", branch);
        }

        public GetConfigCommand build() {
            return new GetConfigCommand(this);
        }
    }
}
