/*
 * Builds the "userLogin" command from app id, app state, device id, e-mail and password, and reads
 * the answer into UserLoginResponse.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.UserLoginResponse;

/**
 * Logs a user of the app in with e-mail and password.
 */
public class UserLoginCommand extends BaseApiRequest<UserLoginResponse> {

    private UserLoginCommand(Builder builder) {
        super(builder, "userLogin", UserLoginResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        /**
         * This command names the app with "appId", while the data and community commands use
         * "appDbId".
         */
        public Builder setAppId(String appId) {
            return param("appId", appId);
        }

        public Builder setAppState(String appState) {
            return param("appState", appState);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        /**
         * A null e-mail or password is left out of the form rather than sent empty; the builder
         * checks neither value.
         */
        public Builder setEmail(String email) {
            return param("email", email);
        }

        public Builder setPassword(String password) {
            return param("password", password);
        }

        public UserLoginCommand build() {
            return new UserLoginCommand(this);
        }
    }
}
