// Stand-in for Cloud Functions' HttpsCallableResult (not served here): the value a function returned.
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
