// Stand-in for Cloud Storage for Firebase (not served here): objects are files under the app's files dir
// ("storage/<path>"), so their download URLs are file:// Uris that Glide and ExoPlayer open.
package com.google.firebase.storage;

import android.content.Context;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location.replaceAll("^/+|/+$", ""));
    }

    // The running application (FirebaseApp may not be initialised, so it is asked of the framework).
    static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
