// Stand-in for Cloud Functions' HttpsCallableReference (not served here): calls one backend function.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import backend.Backend;

public class HttpsCallableReference {

    private final String mName;

    HttpsCallableReference(String name) {
        mName = name;
    }

    // The Task completes on the functions thread with the backend's answer or the exception it threw.
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        FirebaseFunctions.EXECUTOR.execute(() -> {
            try {
                source.setResult(new HttpsCallableResult(Backend.call(mName, data)));
            } catch (Throwable t) {
                // Unlike Firebase, errors are not wrapped in FirebaseFunctionsException.
                source.setException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
            }
        });
        return source.getTask();
    }
}
