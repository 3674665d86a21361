// Stand-in for Cloud Firestore's EventListener (not served here): receives snapshots on the main thread.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
