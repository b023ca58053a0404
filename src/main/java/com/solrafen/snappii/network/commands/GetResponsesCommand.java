/*
 * Builds the "getResponses" command for one question of an app. The answer's data is read as a
 * list of CommunityResponse through the TypeToken type.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;

import java.util.List;

/**
 * Reads the responses to a community question, oldest first.
 */
public class GetResponsesCommand extends BaseApiRequest<BaseResponse<List<CommunityResponse>>> {

    private GetResponsesCommand(Builder builder) {
        // The TypeToken keeps List<CommunityResponse> at run time; with a raw List, Gson would
        // give untyped maps instead of CommunityResponse objects.
        super(builder, "getResponses", new TypeToken<BaseResponse<List<CommunityResponse>>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        public Builder setQuestionId(int questionId) {
            return param("questionId", questionId);
        }

        public GetResponsesCommand build() {
            return new GetResponsesCommand(this);
        }
    }
}
