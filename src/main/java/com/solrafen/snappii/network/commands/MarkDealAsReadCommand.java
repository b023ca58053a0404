/*
 * Builds the "markDealAsRead" command. Unlike most commands here, it names the app with "appId"
 * rather than "appDbId", and its answer is read as SuccessResponse without a BaseResponse wrapper.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SuccessResponse;

/**
 * Marks an offer (deal) read for a logged-in user.
 */
public class MarkDealAsReadCommand extends BaseApiRequest<SuccessResponse> {

    private MarkDealAsReadCommand(Builder builder) {
        super(builder, "markDealAsRead", SuccessResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        /**
         * Deal id and user id are ints, so each is always sent once set; a null device id is
         * simply left out.
         */
        public Builder setDealId(int dealId) {
            return param("dealId", dealId);
        }

        public Builder setAppId(String appId) {
            return param("appId", appId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        public MarkDealAsReadCommand build() {
            return new MarkDealAsReadCommand(this);
        }
    }
}
