package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.AppVersionInfo;

/**
 * Asks what the processor holds of an app: its branches and the version of the definition of a branch.
 */
public class GetAppInfoCommand extends BaseApiRequest<BaseResponse<AppVersionInfo>> {

    private GetAppInfoCommand(Builder builder) {
        // The TypeToken keeps BaseResponse<AppVersionInfo> at runtime for Gson.
        super(builder, "getAppInfo", new TypeToken<BaseResponse<AppVersionInfo>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * branch is a primitive int, so it is always sent.
         */
        public Builder setBranch(int branch) {
            return param("branch", branch);
        }

        /** The stored login the app loads with; the processor refuses a disabled user. */
        public Builder setUserId(Integer userId) {
            // This is an Integer rather than an int so that it can be null. A null leaves the
            // field out, letting the call go through without a stored login.
            return param("userId", userId);
        }

        public GetAppInfoCommand build() {
            return new GetAppInfoCommand(this);
        }
    }
}
