package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id (the push service is not rebuilt here): hands out one token,
 * generated on first use and kept while the process runs.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase, whose getToken() can return null before a token exists.
     */
    public String getToken() {
        return token;
    }
}
