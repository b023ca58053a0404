/*
 * Builds the "addQuestion" command. Each builder setter stores its value as text under its
 * parameter name, build copies those values into the command, and SnappiiApiClient posts them and
 * reads the answer as BaseResponse of CommunityQuestion.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;

/**
 * Posts a question of a logged-in user to the app's community.
 */
public class AddQuestionCommand extends BaseApiRequest<BaseResponse<CommunityQuestion>> {

    private AddQuestionCommand(Builder builder) {
        // The anonymous TypeToken subclass keeps the generic argument that erasure would drop, so
        // Gson can fill the CommunityQuestion inside the response.
        super(builder, "addQuestion", new TypeToken<BaseResponse<CommunityQuestion>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        public Builder setUserId(int userId) {
            return param("userId", userId);
        }

        public Builder setText(String text) {
            return param("text", text);
        }

        public AddQuestionCommand build() {
            return new AddQuestionCommand(this);
        }
    }
}
