/*
 * Builds the "resetPassword" command from an app id, e-mail and device id, each sent as a form
 * field, and reads the answer as SuccessResponse.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SuccessResponse;

/**
 * Asks for a password reset of the app's user with the e-mail; the answer is the processor's text.
 */
public class ResetPasswordCommand extends BaseApiRequest<SuccessResponse> {

    private ResetPasswordCommand(Builder builder) {
        super(builder, "resetPassword", SuccessResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * The e-mail is sent as given, with no format check; a null e-mail leaves the "email"
         * field out of the request.
         */
        public Builder setEmail(String email) {
            return param("email", email);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        public ResetPasswordCommand build() {
            return new ResetPasswordCommand(this);
        }
    }
}
