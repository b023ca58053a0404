package com.solrafen.snappii.network.responses;

/**
 * Answer to an OAuth check: TRUE when the data source still needs the user's authorization.
 */
public class VerifyOAuthResponse extends BaseResponse<Boolean> {
}
