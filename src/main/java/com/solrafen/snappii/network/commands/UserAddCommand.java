/*
 * Builds the "userAdd" command from the sign-up fields and reads the answer into
 * UserLoginResponse, as the login commands do.
 */
package com.solrafen.snappii.network.commands;

import android.location.Location;

import com.solrafen.snappii.network.responses.UserLoginResponse;

/**
 * Signs a new user of the app up and logs them in; the device location goes along when known.
 */
public class UserAddCommand extends BaseApiRequest<UserLoginResponse> {

    private UserAddCommand(Builder builder) {
        super(builder, "userAdd", UserLoginResponse.class);
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppId(String appId) {
            return param("appId", appId);
        }

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        public Builder setAppState(String appState) {
            return param("appState", appState);
        }

        public Builder setEmail(String email) {
            return param("email", email);
        }

        public Builder setPassword(String password) {
            return param("password", password);
        }

        public Builder setUserName(String userName) {
            return param("userName", userName);
        }

        public Builder setMemberId(String memberId) {
            return param("memberId", memberId);
        }

        /**
         * A null location sends neither coordinate; otherwise both doubles go as text, so a
         * latitude of 52.5 becomes "52.5". Because a null value is skipped rather than removed,
         * calling this with null after a real location keeps the earlier coordinates.
         */
        public Builder setLocation(Location location) {
            // Latitude is added before longitude, so the form lists them in that order.
            param("latitude", location != null ? location.getLatitude() : null);
            return param("longitude", location != null ? location.getLongitude() : null);
        }

        public UserAddCommand build() {
            return new UserAddCommand(this);
        }
    }
}
