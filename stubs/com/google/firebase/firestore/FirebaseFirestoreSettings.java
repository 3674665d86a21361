// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (not served here): cache options, which the in-memory
// store keeps but does not need.
package com.google.firebase.firestore;

public class FirebaseFirestoreSettings {

    public static final long CACHE_SIZE_UNLIMITED = -1L;

    private FirebaseFirestoreSettings() {
    }

    public static class Builder {
        /**
         * Ignored; Firestore rejects sizes under 1 MB.
         */
        public Builder setCacheSizeBytes(long bytes) {
            return this;
        }

        public Builder setPersistenceEnabled(boolean enabled) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
