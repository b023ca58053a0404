package com.solrafen.snappii.network.commands;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A command of the API processor, typed by its answer. It goes as a form POST to the processor
 * URL with the command name in "cmd" and one field per parameter that was set; the answer is
 * {"data": ...} or, with an error status, {"error": {"code": ..., "message": ...}}. A command
 * with files goes as a multipart form instead, each file a part named by its file name.
 */
public abstract class BaseApiRequest<R> {

    private final String processorUrl;
    private final String command;
    private final Map<String, String> params;
    private final List<File> files;
    private final Type responseType;

    protected BaseApiRequest(RequestBuilder<?> builder, String command, Type responseType) {
        this.processorUrl = builder.processorUrl;
        this.command = command;
        // The parameters and files are copied, so later builder calls do not change a built
        // command. LinkedHashMap keeps the order in which parameters were set, which becomes the
        // order of the form fields.
        this.params = new LinkedHashMap<>(builder.params);
        this.files = new ArrayList<>(builder.files);
        this.responseType = responseType;
    }

    public Request toHttpRequest() {
        // A single file switches the whole request to multipart. With no files it is a URL-encoded
        // form.
        if (!files.isEmpty()) {
            // "cmd" is always the first field, ahead of every parameter.
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("cmd", command);
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
            for (File file : files) {
                // The part name is the file name, so two files with the same name give two parts
                // under one name.
                body.addFormDataPart(file.getName(), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            return new Request.Builder().url(processorUrl).post(body.build()).build();
        }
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
        private final List<File> files = new ArrayList<>();

        protected RequestBuilder(String processorUrl) {
            this.processorUrl = processorUrl;
        }

        @SuppressWarnings("unchecked")
        protected B param(String name, Object value) {
            // A null value is skipped. Setting a name again replaces its value but keeps its first
            // position in the order.
            if (value != null) {
                params.put(name, String.valueOf(value));
            }
            // This cast holds as long as each subclass passes itself as B.
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        protected B files(Collection<File> files) {
            // Files accumulate across calls, so calling twice sends both sets. A null collection
            // throws NullPointerException.
            this.files.addAll(files);
            return (B) this;
        }
    }
}
