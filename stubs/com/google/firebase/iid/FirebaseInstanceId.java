// Stand-in for Firebase Instance ID, an outside service: hands out a token per sender and scope,
// kept in memory, and takes it back.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The token for the sender and scope: the same one until it is deleted. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return tokens.computeIfAbsent(authorizedEntity + "/" + scope, key -> UUID.randomUUID().toString());
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.remove(authorizedEntity + "/" + scope);
    }
}
