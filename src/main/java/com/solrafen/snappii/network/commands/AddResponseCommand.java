/*
 * Builds the "addResponse" command from an app id, question id, user id and text. It goes as a
 * form POST with "cmd" set to that name and each value that was set sent as text.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;

/**
 * Posts a logged-in user's response to a community question.
 */
public class AddResponseCommand extends BaseApiRequest<BaseResponse<CommunityResponse>> {

    private AddResponseCommand(Builder builder) {
        super(builder, "addResponse", new TypeToken<BaseResponse<CommunityResponse>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * An int cannot be null, so once this is called the question id is always sent; calling it
         * twice keeps only the last value.
         */
        public Builder setQuestionId(int questionId) {
            return param("questionId", questionId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public Builder setText(String text) {
            return param("text", text);
        }

        public AddResponseCommand build() {
            return new AddResponseCommand(this);
        }
    }
}
