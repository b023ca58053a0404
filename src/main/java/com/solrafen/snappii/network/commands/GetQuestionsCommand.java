/*
 * Builds the "getQuestions" command from an app id and page number and reads the answer as
 * BaseResponse of CommunityQuestionsResult.
 */
package com.solrafen.snappii.network.commands;

import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.network.responses.BaseResponse;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;

/**
 * Reads one page of the app's community questions, newest first.
 */
public class GetQuestionsCommand extends BaseApiRequest<BaseResponse<CommunityQuestionsResult>> {

    private GetQuestionsCommand(Builder builder) {
        super(builder, "getQuestions", new TypeToken<BaseResponse<CommunityQuestionsResult>>() {}.getType());
    }

    public static class Builder extends RequestBuilder<Builder> {
        public Builder(String processorUrl) {
            super(processorUrl);
        }

        /**
         * A null app id is not rejected here; the field is just left out of the form.
         */
        public Builder setAppDbId(String appDbId) {
            return param("appDbId", appDbId);
        }

        /**
         * Once called, the int page is always sent; if this is never called, no "page" field is
         * posted.
         */
        public Builder setPage(int page) {
            return param("page", page);
        }

        public GetQuestionsCommand build() {
            return new GetQuestionsCommand(this);
        }
    }
}
