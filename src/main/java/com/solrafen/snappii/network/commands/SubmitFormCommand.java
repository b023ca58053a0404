package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SubmitFormResponse;

/**
 * Sends the values of a submitted form (JSON object, control id to text) with its actions (JSON)
 * and the report format the user chose; the answer names the reports made in that format.
 */
public class SubmitFormCommand extends BaseApiRequest<SubmitFormResponse> {

    private SubmitFormCommand(Builder builder) {
        super(builder, "submitForm", SubmitFormResponse.class);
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

        public Builder setDeviceId(String deviceId) {
            return param("deviceId", deviceId);
        }

        public Builder setFormId(String formId) {
            return param("formId", formId);
        }

        public Builder setValues(String valuesJson) {
            return param("values", valuesJson);
        }

        public Builder setActions(String actionsJson) {
            return param("actions", actionsJson);
        }

        public Builder setReportType(int reportType) {
            return param("reportType", reportType);
        }

        public SubmitFormCommand build() {
            return new SubmitFormCommand(this);
        }
    }
}
