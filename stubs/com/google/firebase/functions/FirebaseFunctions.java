// Stand-in for Cloud Functions for Firebase, client side (not served here): a callable function runs
// backend.Backend.call(name, data) on one background thread, in place of the server.
package com.google.firebase.functions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "functions");
        t.setDaemon(true);
        return t;
    });

    // One backend serves every region.
    public static FirebaseFunctions getInstance(String regionOrCustomDomain) {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
