package com.solrafen.snappii.network.responses;

import com.solrafen.snappii.network.transferobjects.UserData;

/**
 * Answer to a login or sign-up: the logged-in user.
 */
public class UserLoginResponse extends BaseResponse<UserData> {
}
