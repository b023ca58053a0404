/*
 * Builds the "sendSubscriptionInfo" command. Its nested builder is named
 * SendSubscriptionInfoRequestBuilder rather than Builder, so callers must use that name. Every
 * setter stores its value as text in the order the setters are called, and the answer's data is
 * read as SubscriptionInfoResponse.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.responses.SubscriptionInfoResponse;

/**
 * Reports a store purchase (subscription or product) of a user to the processor.
 */
public class SendSubscriptionInfoCommand extends BaseApiRequest<BaseResponse<SubscriptionInfoResponse>> {

    private SendSubscriptionInfoCommand(SendSubscriptionInfoRequestBuilder builder) {
        super(builder, "sendSubscriptionInfo", new TypeToken<BaseResponse<SubscriptionInfoResponse>>() {}.getType());
    }

    public static class SendSubscriptionInfoRequestBuilder extends RequestBuilder<SendSubscriptionInfoRequestBuilder> {
        public SendSubscriptionInfoRequestBuilder(String processorUrl) {
            super(processorUrl);
        }

        public SendSubscriptionInfoRequestBuilder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * Here the user id is a String, not an int as in the other commands, so a null value
         * leaves "userId" out of the form.
         */
        public SendSubscriptionInfoRequestBuilder setUserId(String userId) {
            return param("userId", userId);
        }

        public SendSubscriptionInfoRequestBuilder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        /**
         * The device type int is sent as its decimal text, with no check of its range.
         */
        public SendSubscriptionInfoRequestBuilder setDeviceType(int deviceType) {
            return param("deviceType", deviceType);
        }

        /** 0 for a subscription, 1 for a product. */
        public SendSubscriptionInfoRequestBuilder setProductType(int productType) {
            // Any other int is still sent unchanged; the builder does not hold the value to the
            // two listed ones.
            return param("productType", productType);
        }

        public SendSubscriptionInfoRequestBuilder setStorePurchaseId(String storePurchaseId) {
            return param("storePurchaseId", storePurchaseId);
        }

        public SendSubscriptionInfoRequestBuilder setSnappiiProductId(String snappiiProductId) {
            return param("snappiiProductId", snappiiProductId);
        }

        public SendSubscriptionInfoCommand build() {
            return new SendSubscriptionInfoCommand(this);
        }
    }
}
