package com.solrafen.snappii.network.commands;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A command of the API processor, typed by its answer. It goes as a form POST to the processor
 * URL with the command name in "cmd" and one field per parameter that was set; the answer is
 * {"data": ...} or, with an error status, {"error": {"code": ..., "message": ...}}.
 */
public abstract class BaseApiRequest<R> {

    private final String processorUrl;
    private final String command;
    private final Map<String, String> params;
    private final Type responseType;

    protected BaseApiRequest(RequestBuilder<?> builder, String command, Type responseType) {
        this.processorUrl = builder.processorUrl;
        this.command = command;
        this.params = new LinkedHashMap<>(builder.params);
        this.responseType = responseType;
    }

    public Request toHttpRequest() {
        FormBody.Builder body = new FormBody.Builder().add("cmd", command);
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        return new Request.Builder().url(processorUrl).post(body.build()).build();
    }

    /** The type the answer is read into. */
    public Type getResponseType() {
        return responseType;
    }

    /**
     * Collects the parameters of a command; a parameter set to null is left out of the request.
     */
    public abstract static class RequestBuilder<B extends RequestBuilder<B>> {
        private final String processorUrl;
        private final Map<String, String> params = new LinkedHashMap<>();

        protected RequestBuilder(String processorUrl) {
            this.processorUrl = processorUrl;
        }

        @SuppressWarnings("unchecked")
        protected B param(String name, Object value) {
            if (value != null) {
                params.put(name, String.valueOf(value));
            }
            return (B) this;
        }
    }
}
