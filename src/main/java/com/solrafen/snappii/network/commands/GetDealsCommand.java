/*
 * Builds the "getDeals" command from an app id, user id and page number, all sent as form fields,
 * and reads the answer's data as a list of SDealValue.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.values.SDealValue;

import java.util.List;

/**
 * Reads one page (50) of the app's offers; each says whether the user has not read it yet.
 */
public class GetDealsCommand extends BaseApiRequest<BaseResponse<List<SDealValue>>> {

    private GetDealsCommand(Builder builder) {
        super(builder, "getDeals", new TypeToken<BaseResponse<List<SDealValue>>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        /**
         * The page number is sent as given, with no check here, so a negative value reaches the
         * processor unchanged.
         */
        public Builder setPage(int page) {
            return param("page", page);
        }

        public GetDealsCommand build() {
            return new GetDealsCommand(this);
        }
    }
}
