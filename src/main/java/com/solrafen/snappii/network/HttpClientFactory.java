package com.solrafen.snappii.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The app's HTTP client. One client is shared, so all requests share its connection pool and
 * threads.
 */
public class HttpClientFactory {

    /**
     * Built once, when the class loads. Every caller gets this same instance with these timeouts.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Returns the one shared client and creates nothing per call.
     */
    public static OkHttpClient createHttpClient() {
        return httpClient;
    }
}
