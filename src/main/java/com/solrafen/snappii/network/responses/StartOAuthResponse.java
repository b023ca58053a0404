package com.solrafen.snappii.network.responses;

import com.solrafen.snappii.network.transferobjects.UserData;

/**
 * Answer to an OAuth start: the page where the user authorizes the data source, and the user
 * the processor knows for the request (null when none).
 */
public class StartOAuthResponse extends BaseResponse<StartOAuthResponse.ResponseWrapper> {

    public static class ResponseWrapper {
        /**
         * The page to open so the user can authorize the data source.
         */
        private String authenticationUrl;
        /**
         * Null when the processor knows no user for the request, so callers must check it before
         * use.
         */
        private UserData user;

        public String getAuthenticationUrl() {
            return authenticationUrl;
        }

        public UserData getUser() {
            return user;
        }
    }
}
