/*
 * Builds the "customUserLogin" command. Each setter stores a string under its name, and a null
 * argument leaves that field out of the form instead of sending an empty value. The answer is read
 * straight into UserLoginResponse, not wrapped in BaseResponse.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.UserLoginResponse;

/**
 * Logs a user in through an operation of a consumer (the app's own login operation) instead of
 * the plain app login.
 */
public class CustomUserLoginCommand extends BaseApiRequest<UserLoginResponse> {

    private CustomUserLoginCommand(Builder builder) {
        // A plain class literal is enough here because UserLoginResponse is not generic, unlike
        // the TypeToken the wrapped commands need.
        super(builder, "customUserLogin", UserLoginResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setLogin(String login) {
            return param("login", login);
        }

        public Builder setPassword(String password) {
            return param("password", password);
        }

        public Builder setAppState(String appState) {
            return param("appState", appState);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        public Builder setConsumerId(String consumerId) {
            return param("consumerId", consumerId);
        }

        public Builder setOperation(String operation) {
            return param("operation", operation);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        /**
         * build copies the collected parameters, so later setter calls on this builder do not
         * change the built command.
         */
        public CustomUserLoginCommand build() {
            return new CustomUserLoginCommand(this);
        }
    }
}
