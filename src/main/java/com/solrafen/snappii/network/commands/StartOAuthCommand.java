/*
 * Builds the "startOAuth" command from a data source id, consumer id, device id and user id, and
 * reads the answer straight into StartOAuthResponse.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.StartOAuthResponse;

/**
 * Starts the OAuth authorization of a data source for the user on this device.
 */
public class StartOAuthCommand extends BaseApiRequest<StartOAuthResponse> {

    private StartOAuthCommand(Builder builder) {
        super(builder, "startOAuth", StartOAuthResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        /**
         * Data source and consumer ids are boxed Integers, so a null leaves that field out, while
         * the int user id is always sent once set.
         */
        public Builder setDataSourceId(Integer dataSourceId) {
            return param("dataSourceId", dataSourceId);
        }

        public Builder setConsumerId(Integer consumerId) {
            return param("consumerId", consumerId);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public StartOAuthCommand build() {
            return new StartOAuthCommand(this);
        }
    }
}
