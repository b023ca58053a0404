package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.responses.SubmitFormResponse;

import java.io.File;
import java.util.Collection;

/**
 * Sends the values of a submitted form (JSON object, control id to value) with its actions (JSON),
 * the report format the user chose and the files the values name; the answer names the reports
 * made in that format.
 */
public class SubmitFormCommand extends BaseApiRequest<SubmitFormResponse> {

    private SubmitFormCommand(Builder builder) {
        // The answer class is not generic, so no TypeToken is needed.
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

        /**
         * The values and actions go as JSON text fields. They are not parsed here, and a null
         * leaves a field out.
         */
        public Builder setValues(String valuesJson) {
            return param("values", valuesJson);
        }

        public Builder setActions(String actionsJson) {
            return param("actions", actionsJson);
        }

        /**
         * reportType is a primitive int, so it is always sent.
         */
        public Builder setReportType(int reportType) {
            return param("reportType", reportType);
        }

        /**
         * Any file turns the request into multipart. An empty collection keeps it a plain form.
         */
        public Builder setFiles(Collection<File> files) {
            return files(files);
        }

        public SubmitFormCommand build() {
            return new SubmitFormCommand(this);
        }
    }
}
