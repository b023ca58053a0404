package com.solrafen.snappii.network.responses;

/**
 * Answer to a command that only reports success, with the processor's text.
 */
public class SuccessResponse extends BaseResponse<String> {
}
