package com.solrafen.snappii.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solrafen.snappii.network.commands.BaseApiRequest;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.exceptions.SnappiiClientException;

import java.io.IOException;

import io.reactivex.Single;
import okhttp3.Response;

/**
 * Sends commands to the API processor. A successful answer is read into the command's response
 * type; an error status gives the SnappiiApiException built by SnappiiApiExceptionHelper.
 */
public class SnappiiApiClient {

    private static final SnappiiApiClient instance = new SnappiiApiClient();

    private final Gson gson = new Gson();

    public static SnappiiApiClient getInstance() {
        return instance;
    }

    /** The request runs when subscribed to, on the subscribing thread. */
    public <R> Single<R> execute(BaseApiRequest<R> request) {
        // fromCallable defers the call until subscription, and an exception from executeSync
        // reaches the subscriber as onError.
        return Single.fromCallable(() -> executeSync(request));
    }

    /** Blocks until the answer is in; not for the main thread. */
    public <R> R executeSync(BaseApiRequest<R> request) throws SnappiiClientException {
        int status;
        String body;
        // Try-with-resources closes the response once the body has been read into a string. Status
        // and body are copied out, so the checks below run after the connection is released.
        try (Response response = HttpClientFactory.createHttpClient().newCall(request.toHttpRequest()).execute()) {
            status = response.code();
            body = response.body().string();
        } catch (IOException e) {
            throw new SnappiiClientException("No answer from the API processor", e);
        }
        // Any status outside 200–299, such as 404 or 500, is handed with its body to the helper,
        // which builds the exception.
        if (status < 200 || status >= 300) {
            throw SnappiiApiExceptionHelper.fromResponse(body, status);
        }
        try {
            // The command's declared type drives parsing. That is what lets generic answers such
            // as BaseResponse<List<...>> be read.
            return gson.fromJson(body, request.getResponseType());
        } catch (JsonParseException e) {
            throw new SnappiiClientException("Unreadable answer of the API processor", e);
        }
    }
}
