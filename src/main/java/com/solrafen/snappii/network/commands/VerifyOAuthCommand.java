/*
 * Builds the "verifyOAuth" command from a data source id, device id and user id, and reads the
 * answer into VerifyOAuthResponse.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.VerifyOAuthResponse;

/**
 * Asks whether a data source still needs the OAuth authorization of the user on this device.
 */
public class VerifyOAuthCommand extends BaseApiRequest<VerifyOAuthResponse> {

    private VerifyOAuthCommand(Builder builder) {
        super(builder, "verifyOAuth", VerifyOAuthResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        /**
         * A null data source id leaves the field out, so the request then carries no data source
         * id at all.
         */
        public Builder setDataSourceId(Integer dataSourceId) {
            return param("dataSourceId", dataSourceId);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        /**
         * Once called, the int user id is always sent.
         */
        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public VerifyOAuthCommand build() {
            return new VerifyOAuthCommand(this);
        }
    }
}
